/*
 * A persisted photo model whose URL is a template with an '@' size placeholder. The getters turn
 * that template into a concrete image URL. Only the user, otherUser, mUrl and id fields are
 * columns; the companion filler reads and writes them.
 */
package ru.beltabex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;

@Table(name = "photo", id = "_id")
public class Photo extends Model implements Serializable{
	
	public static final String PHOTO_SIZE_30SQ = "30sq";
	public static final String PHOTO_SIZE_50SQ = "50sq";
	public static final String PHOTO_SIZE_70SQ = "70sq";
	public static final String PHOTO_SIZE_150SQ = "150sq";
	public static final String PHOTO_SIZE_300SQ = "300sq";
	public static final String PHOTO_SIZE_500 = "500";
	public static final String PHOTO_SIZE_1024 = "1024";


    /**
     * With CASCADE, deleting the referenced user row also deletes that user's photo rows.
     */
    @Column(name = "user", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
	public User user;
	
	@Column(name = "otherUser", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
	public OtherUser otherUser;
	
	@Column(name = "mUrl")
	public String mUrl;

	@Column(name = "id")
	public int id;
	
	public boolean outDated = false;

	public boolean isHidden = false;

	public boolean isProfilePhoto = false;


	public Photo(){
		super();
	}
	
	public String getImage100x100(){
		// Every '@' is replaced with the size token. For example, "a/@.jpg" becomes "a/150sq.jpg",
		// although the method name says 100x100. A null or empty template gives "".
		return mUrl !=null && mUrl.length()>0 ? mUrl.replace("@", PHOTO_SIZE_150SQ) : "";
	}
	
	public String getImage640x480(){
		return mUrl !=null && mUrl.length()>0 ? mUrl.replace("@", PHOTO_SIZE_500) : "";
	}
	
	/**
	 * Takes any size token, normally one of the PHOTO_SIZE constants; null or empty mUrl again
	 * yields "".
	 */
	public String getImage(String size){
		return mUrl !=null && mUrl.length()>0 ? mUrl.replace("@", size) : "";
	}

	public void setUrl(String url){
		this.mUrl = url;
	}

	public Photo getPhoto() {
		return this;
	}
	
}
