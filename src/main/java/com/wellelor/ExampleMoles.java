/*
 * Loads example thumbnails for one ABCD letter: seven body images and seven mole images found by
 * drawable name. They are returned as a two-element list with body bitmaps first and mole bitmaps
 * second. The thumbnail size is read from resources once and cached in a static field shared by
 * all calls.
 */
package com.wellelor;

import android.graphics.Bitmap;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class ExampleMoles{
    private static int thumbnailSize;

    public static List<List<Bitmap>> getExamples(ABCDActivity activity, char character){
        // Any other character, including a lowercase letter, falls back to 'A'.
        if(character<'A' || character>'D'){
            character = 'A';
        }
        if(thumbnailSize==0) {
            thumbnailSize = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
        }
        List<List<Bitmap>> lists = new ArrayList<>();
        ArrayList<Bitmap> bodyExamples = new ArrayList<>();
        ArrayList<Bitmap> moleExamples = new ArrayList<>();
        List<Integer> bodyExampleID = new ArrayList<>();
        List<Integer> moleExampleID = new ArrayList<>();
        // get ids of each example image
        for(int i = 1;i<=7;i++) {
            // For 'C' and i = 3 this gives "moles_cb3" and, below, "moles_cm3" after lowercasing.
            String name = "moles_" + character + "b" + i;
            name = name.toLowerCase();
            bodyExampleID.add(activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
            name = "moles_" + character + "m" + i;
            name = name.toLowerCase();
            moleExampleID.add(activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
        }
        List<Bitmap> bodyBitmaps = addBitmapsToList(activity, bodyExamples,bodyExampleID);
        List<Bitmap> moleBitmaps = addBitmapsToList(activity, moleExamples,moleExampleID);
        lists.add(bodyBitmaps);
        lists.add(moleBitmaps);
        return lists;
    }

    private static List<Bitmap> addBitmapsToList(ABCDActivity activity, List<Bitmap> list,List<Integer> integerList){
        Bitmap bitmap;
        for (Integer i: integerList){
            bitmap = activity.getResourceBitmap(i, thumbnailSize);
            // Null bitmaps are skipped, so a list can hold fewer than seven and body and mole
            // positions may then not line up.
            if(bitmap!=null) {list.add(bitmap);}
        }
        return list;
    }

}
