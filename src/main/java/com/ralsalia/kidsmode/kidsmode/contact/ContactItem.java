/*
 * Holds one contact's identifiers, display name, photo bitmaps and a de-duplicated tag list. The
 * constructor accepts tags as a single String, a List, or anything else (including null, which
 * yields an empty list), and in each case stores a new ArrayList.
 */
package com.ralsalia.kidsmode.kidsmode.contact;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * class ContactItem
 */
public class ContactItem
{

	protected long id;
	private String name;
	protected String photoId;
	private Bitmap thumbnail;
	private Bitmap photo;
	protected String sortKey;
	protected String lookupKey;
	protected String photoFileId;
	protected String accountType;
	private List<String> tags;
	
	public ContactItem(long id, String name, String sortKey, Bitmap photo, Bitmap thumbnail, String lookupKey, String photoId, String photoFileId, String accountType, Object tags){
		this.id = id;
		this.name = name;
		this.sortKey = sortKey;
		this.photo = photo;
		this.thumbnail = thumbnail;
		this.lookupKey = lookupKey;
		this.photoId = photoId;
		this.photoFileId = photoFileId;
		this.accountType = accountType;
		if(tags instanceof String){
			this.tags = new ArrayList<String>();
			this.tags.add((String) tags);
		}else if(tags instanceof List<?>){
			// The elements are copied, so later changes to the caller's list do not reach this
			// item.
			this.tags = new ArrayList<String>((List<String>) tags);
		}else{
			this.tags = new ArrayList<String>();
		}
		
	}
	
	public String getName(){
		return name;
	}
	
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public String getLookupKey() {
		return lookupKey;
	}
	public String getPhotoId(){
		return this.photoId;
	}
	
	public long getId(){
		return id;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
	
	public void addTag(String tag){
		// contains uses equals, so adding an existing tag leaves the list unchanged.
		if(!tags.contains(tag)){
			tags.add(tag);
		}
	}
	
	public List<String> getTags(){
		// Returns the internal list itself, so changes made by callers change this item's tags.
		return tags;
	}
}
