/*
 * Holds one image's database ids, annotation data and a float feature vector used for image
 * similarity, on top of GalleryImage. The checkup and mole ids use 0 to mean unknown; the Context
 * overloads then look the id up in ImageRepository. The vector is turned into a Gson JSON array
 * and back so it can be stored as a string next to its version number.
 */
package com.wellelor;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;

public class Image extends GalleryImage implements Serializable
{
    private int id;
	private int checkup_id;
	private int mole_id;
	private String annotation_image;
	private byte[] annotation;

	// Added for TBP to identify the image created by cropping a TBP image rectangle.
	private boolean is_cropped_from_tbp;
	//Image vector for image similarity
	private float[] image_vector;
	private int image_vector_version;

	public int getId()
	{
		return id;
	}

	public int getCheckup_id()
	{
		return checkup_id;
	}

	/**
	 * If checkup_id is 0, this asks the repository each time and does not keep the answer, unlike
	 * getMole_id(Context).
	 */
	public int getCheckup_id(Context context)
	{
		if (checkup_id == 0)
		{
			ImageRepository db = ImageRepository.getInstance(context);
			return db.getCheckup_id(this);
		}

		return checkup_id;
	}

	public int getMole_id()
	{
		return mole_id;
	}

	public int getMole_id(Context context)
	{
		if (mole_id == 0)
		{
			ImageRepository db = ImageRepository.getInstance(context);
			// The looked-up id is kept in the field, so later calls skip the repository unless it
			// returned 0.
			mole_id = db.getMoleId(this);
		}

		return mole_id;
	}

	public String getAnnotation_image()
	{
		return annotation_image;
	}

	public byte[] getAnnotation()
	{
		return annotation;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setCheckup_id(int checkup_id)
	{
		this.checkup_id = checkup_id;
	}

	public void setMole_id(int mole_id)
	{
		this.mole_id = mole_id;
	}

	public void setAnnotation_image(String annotation_image)
	{
		this.annotation_image = annotation_image;
	}

	public void setAnnotation(byte[] annotation)
	{
		this.annotation = annotation;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	public boolean getIs_cropped_from_tbp()
	{
		return is_cropped_from_tbp;
	}

	public void setIs_cropped_from_tbp(boolean is_cropped_from_tbp)
	{
		this.is_cropped_from_tbp = is_cropped_from_tbp;
	}

	float[] getImage_vector()
	{
		return image_vector;
	}

	void setImage_vector(float[] image_vector)
	{
		this.image_vector = image_vector;
	}
	
	/**
	 * Returns null for a null or empty vector; for example {0.5f, 1.0f} becomes "[0.5,1.0]".
	 */
	String getSerializedImageVector()
	{
		Gson gson = new Gson();
		String vectorString = null;

		if(image_vector != null && image_vector.length > 0)
		{
			vectorString = gson.toJson(image_vector);
		}

		return vectorString;
	}
	
	void setSerializedImageVector(String vectorString)
	{
		Gson gson = new Gson();

		if(vectorString != null && vectorString.length() > 0)
		{
			// The TypeToken tells Gson to read the JSON array back as a primitive float array.
			image_vector = gson.fromJson(vectorString, new TypeToken<float[]>(){}.getType());
		}
		else
		{
			// A null or empty string clears the vector. Together with the serializer, an empty
			// array comes back as null.
			image_vector = null;
		}
	}
	
	public int getImageVectorVersion()
	{
		return image_vector_version;
	}
	
	/**
	 * The version is set separately from the vector, so callers must keep the two in step.
	 */
	public void setImageVectorVersion(int version)
	{
		image_vector_version = version;
	}
}
