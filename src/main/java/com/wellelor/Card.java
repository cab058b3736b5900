/*
 * Holds a card's front and back images as byte arrays. It fills them either from a pair of byte
 * arrays or by loading two image URLs through ImageUtils at the header_image_size dimension.
 * setImage stores INSURANCE images as the front and SECONDARY images as the back. getImages
 * returns the images front-first, the same order the array constructor and setImages read.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

public class Card
{
    public static final int INSURANCE = 0;
    public static final int SECONDARY = 1;

    public static final int FRONT = 0;
    public static final int BACK = 1;

    private byte[] frontImage;
    private byte[] backImage;

    Card()
    {

    }

    /**
     * Index 0 is the front and 1 is the back; data needs at least two elements or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    Card ( byte[][] data )
    {
        this.frontImage = data [0];
        this.backImage = data [1];
    }

    /**
     * Expects imagesUrls[0] for the front and [1] for the back; getDimension returns pixels as a
     * float, which the cast truncates.
     */
    Card( final Context context, String[] imagesUrls )
    {
        this.frontImage = ImageUtils.getImageBytes( context,
                imagesUrls [0],
                ( int ) context.getResources().getDimension( R.dimen.header_image_size ) );
        this.backImage = ImageUtils.getImageBytes( context,
                imagesUrls [1],
                ( int ) context.getResources().getDimension( R.dimen.header_image_size ) );
    }

    public void setImage( Context context, int type, String imageUrl )
    {
        byte[] imageData = ImageUtils.getImageBytes(
                context,
                imageUrl,
                ( int ) context.getResources().getDimension( R.dimen.header_image_size ) );

        // Any type other than INSURANCE or SECONDARY still loads the image but stores nothing.
        if( type == Card.INSURANCE )
        {
            this.setFrontImage( imageData );
        }
        else if( type == Card.SECONDARY )
        {
            this.setBackImage( imageData );
        }
    }

    public void setFrontImage( byte [] frontImage )
    {
        this.frontImage = frontImage;
    }

    public void setBackImage( byte [] backImage )
    {
        this.backImage = backImage;
    }

    public void setImages( byte[][] images )
    {
        this.frontImage = images [0];
        this.backImage = images [1];
    }

    public byte[] getFrontImage()
    {
        return this.frontImage;
    }

    public byte[] getBackImage()
    {
        return this.backImage;
    }

    public byte[][] getImages()
    {
        // Builds a new outer array on each call, but the inner arrays are the stored ones, so
        // changes to them show up in this card.
        return new byte[][]{ this.frontImage, this.backImage };
    }

    /**
     * True only when both sides are non-null and non-empty, so one missing side gives false.
     */
    public boolean hasImages()
    {
        return ( ( this.frontImage != null ) &&
                ( this.backImage != null ) &&
                ( this.frontImage.length > 0 ) &&
                ( this.backImage.length > 0 ) );
    }
}
