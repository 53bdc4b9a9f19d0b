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
	protected String displayName;
	private Bitmap thumbnail;
	private Bitmap photo;
	protected String lookupKey;
	protected String sortKey;
	protected String primaryEmail;
	protected String organization;
	private List<String> tags;
	
	/**
	 * tags may be a single String, or a List that is copied so later changes to the caller's list
	 * are not seen. Anything else, including null, gives an empty list. List elements are not
	 * checked to be Strings.
	 */
	public ContactItem(long id, String name, String lookupKey, Bitmap photo, Bitmap thumbnail, String sortKey, String displayName, String primaryEmail, String organization, Object tags){
		this.id = id;
		this.name = name;
		this.lookupKey = lookupKey;
		this.photo = photo;
		this.thumbnail = thumbnail;
		this.sortKey = sortKey;
		this.displayName = displayName;
		this.primaryEmail = primaryEmail;
		this.organization = organization;
		if(tags instanceof String){
			this.tags = new ArrayList<String>();
			this.tags.add((String) tags);
		}else if(tags instanceof List<?>){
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
	
	public String getSortKey() {
		return sortKey;
	}
	public String getDisplayName(){
		return this.displayName;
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
	
	/**
	 * A tag already present by equals is ignored.
	 */
	public void addTag(String tag){
		if(!tags.contains(tag)){
			tags.add(tag);
		}
	}
	
	/**
	 * Returns the internal list, so changes by callers affect this item.
	 */
	public List<String> getTags(){
		return tags;
	}
}
