/*
 * Holds one record made of text fields and an ImageBean array, and implements Serializable so it
 * can travel whole, for example as a Bundle or Intent extra. Each field has a plain getter and
 * setter. mobile and children_name start as empty strings, so their getters return an empty string
 * rather than null until set otherwise, while the other fields stay null until set.
 */
package entity;

import java.io.Serializable;

public class MessagePraiseBean implements Serializable {
	private String commont;
	private String mobile = "";
	private String collection_id;
	private String user_id;
	private String created_at;
	private String children_name = "";
	private String avatar;

	public String getCommont() {
		return commont;
	}

	public void setCommont(String commont) {
		this.commont = commont;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCollection_id() {
		return collection_id;
	}

	public void setCollection_id(String collection_id) {
		this.collection_id = collection_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getChildren_name() {
		return children_name;
	}

	public void setChildren_name(String children_name) {
		this.children_name = children_name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	private ImageBean[] images;

	public ImageBean[] getImages() {
		return images;
	}

	public void setImages(ImageBean[] images) {
		this.images = images;
	}

}
