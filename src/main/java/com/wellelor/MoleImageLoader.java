package com.wellelor;

import android.graphics.Bitmap;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class MoleImageLoader {

    /**
     * This should be set to R.dimen.thumbnail_size, the value will be initialized
     * from loadMoleImages, the first time it is called.
     */
    private static int thumbnailSize;

    private static List<Bitmap> collectBitmaps (ABCDActivity activity, List<Bitmap> bitmaps, List<Integer> resources) {
        for (Integer resource : resources) {
            Bitmap b = activity.decodeScaledBitmap(resource, thumbnailSize);
            if (b != null) bitmaps.add(b);
        }
        return bitmaps;
    }

    /**
     * Loads the benign and malignant mole example images for the given type.
     * @param activity
     * @param type - A, B, C or D; any other value falls back to A.
     * @return Two lists of images: the benign images first, then the malignant images.
     */
    public static List<List<Bitmap>> loadMoleImages(ABCDActivity activity, char type) {

        if (type < 'A' || type > 'D') {
            type = 'A';
        }
        if (thumbnailSize == 0) {
            thumbnailSize = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
        }
        List<List<Bitmap>> molesImages = new ArrayList<>();
        List<Bitmap> molesBenignImages = new ArrayList<>();
        List<Bitmap> molesMalignantImages = new ArrayList<>();
        List<Integer> moleBenignResources = new ArrayList<>();
        List<Integer> moleMalignantResources = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            String individualImageNameBenign = ("moles_" + type + "b" + i).toLowerCase();
            Integer resourceID = activity.getResources().getIdentifier(individualImageNameBenign, "drawable", activity.getPackageName());
            moleBenignResources.add(resourceID);
            String individualImageNameMalignant = ("moles_" + type + "m" + i).toLowerCase();
            resourceID = activity.getResources().getIdentifier(individualImageNameMalignant, "drawable", activity.getPackageName());
            moleMalignantResources.add(resourceID);
        }
        molesBenignImages = collectBitmaps(activity, molesBenignImages, moleBenignResources);
        molesMalignantImages = collectBitmaps(activity, molesMalignantImages, moleMalignantResources);

        molesImages.add(molesBenignImages);
        molesImages.add(molesMalignantImages);

        return molesImages;
    }
}
