/*
 * Carries one row of the photo details table as a mutable bean, with one field per column; every
 * value except the row id is held as a string, matching the table's text columns.
 */
package pook.picturesnearme.database;

public class PhotoDetailsTable {
	
	/**
	 * Maps to the autoincrement _id column and stays 0 until setId is called; photoId is the
	 * separate photo identifier.
	 */
	private long _id;
	private String photoId;
	private String owner;
	private String ownername;
	private String secret;
	private String farm;
	private String server;
	private String title;
	private String description;
	/**
	 * Coordinates are strings, like the latitude and longitude columns, so any numeric parsing has
	 * to happen outside this class.
	 */
	private String latitude;
	private String longitude;
	private String iconServer;
	private String iconFarm;
    private String pageURL;
	
	/**
	 * Fields start as null and the id as 0; callers fill them through the setters after
	 * construction.
	 */
	public PhotoDetailsTable() {
		
	}
	
	public long getId() {
		return _id;
	}
	public void setId(long Id) {
		this._id = Id;
	}

	public String getPhotoId() {
		return photoId;
	}
	public void setPhotoId(String PhotoId) {
		this.photoId = PhotoId;
	}

	public String getOwner() {
		return owner;
	}
	public void setOwner(String Owner) {
		this.owner = Owner;
	}

    public String getOwnerName() {
        return ownername;
    }
    public void setOwnerName(String OwnerName) {
        this.ownername = OwnerName;
    }

	public String getSecret() {
		return secret;
	}
	public void setSecret(String Secret) {
		this.secret = Secret;
	}

	public String getFarm() {
		return farm;
	}
	public void setFarm(String Farm) {
		this.farm = Farm;
	}

	public String getServer() {
		return server;
	}
	public void SetServer(String Server) {
		this.server = Server;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String Title) {
		this.title = Title;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String Description) {
		this.description = Description;
	}

	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String Latitude) {
		this.latitude = Latitude;
	}

	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String Longitude) {
		this.longitude = Longitude;
	}

	public String getIconServer() {
		return iconServer;
	}
	public void setIconServer(String IconServer) {
		this.iconServer = IconServer;
	}

	public String getIconFarm() {
		return iconFarm;
	}
	public void setIconFarm(String IconFarm) { this.iconFarm = IconFarm; }

    public String getPageURL() { return pageURL; }
    public void setPageURL(String PageURL) { this.pageURL = PageURL; }
}
