package com.velviria.man.data;

/**
 * One ad placement as the app fills it. apiModule and apiMode take AdConfig's API_ codes; popup
 * "1" shows a popup, anything else an ending. url is where the ad server's init-info answer is
 * asked.
 */
public class AdData {
	private String id;
	private int publisher;
	private int media;
	private int section;
	private String apiModule;
	private String apiMode;
	private String popup;
	private String url;

	public String getId(){ return id; }
	public void setId(String id){ this.id = id; }

	public int getPublisher(){ return publisher; }
	public void setPublisher(int publisher){ this.publisher = publisher; }

	public int getMedia(){ return media; }
	public void setMedia(int media){ this.media = media; }

	public int getSection(){ return section; }
	public void setSection(int section){ this.section = section; }

	public String getApiModule(){ return apiModule; }
	public void setApiModule(String apiModule){ this.apiModule = apiModule; }

	public String getApiMode(){ return apiMode; }
	public void setApiMode(String apiMode){ this.apiMode = apiMode; }

	public String isPopup(){ return popup; }
	public void setPopup(String popup){ this.popup = popup; }

	public String getUrl(){ return url; }
	public void setUrl(String url){ this.url = url; }
}
