/*
 * Holds one campaign record (backend ids and timestamps, an owner, an optional app state, a
 * campaign id, a counter and a user-data id) and serialises it to JSON. GMOConnect fills it in for
 * saves and reports createJSON's output after both saves and queries.
 */
package org.cocos2dx.cpp;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDatas {
	
	/* GMO-MBaas 必須データ */
	private String			objectId;
	private Date			created;
	private Date			updated;
	private String			ownerId;
	private AppStateDatas	app_state;
	
	/* User Datas */
	private String			campaign_id;
	private	int				campaign_cnt;
	private String			user_data_id;
	
	public String getObjectId()
	{
		return objectId;
	}
	public Date getCreated()
	{
		return created;
	}
	public Date getUpdated()
	{
		return updated;
	}
	public String getOwnerId()
	{
		return ownerId;
	}
	public AppStateDatas getApp_state()
	{
		return app_state;
	}
	public int getCampaign_cnt()
	{
		return campaign_cnt;
	}
	public String getCampaign_id()
	{
		return campaign_id;
	}
	public String getUser_data_id()
	{
		return user_data_id;
	}
	
	public void setObjectId( String id)
	{
		this.objectId	= id;
	}
	public void setCreated( Date obj )
	{
		this.created	= obj;
	}
	public void setUpdated( Date obj )
	{
		this.updated	= obj;
	}
	public void setOwnerId( String id)
	{
		this.ownerId	= id;
	}
	public void setApp_state( AppStateDatas state )
	{
		this.app_state	= state;
	}
	public void setCampaign_id( String cid )
	{
		this.campaign_id	= cid;
	}
	public void setCampaign_cnt( int cnt )
	{
		this.campaign_cnt	= cnt;
	}
	public void setUser_data_id( String uid )
	{
		this.user_data_id	= uid;
	}
	
	/* JSONデータを生成する */
	public String createJSON( )
	{
		JSONObject json = new JSONObject();
		String str = "";
		try {
			// A null string field drops its key, because JSONObject.put removes the mapping for
			// null; created and updated are never written.
			json.put("object_id", objectId );
			json.put("owner_id", ownerId );
			json.put("campaign_id", campaign_id );
			// The counter is an int, so this key is always present, with 0 when it was never set.
			json.put("campaign_cnt", campaign_cnt );
			json.put("user_data_id", user_data_id );
			// The app state goes in as a string, not as a nested object, for example
			// "app_state":"{\"status_code\":\"1\",...}", so a reader has to parse it a second
			// time. When app_state is null the key is absent.
			if( app_state != null )
				json.put( "app_state", app_state.createJSON( ) );
			str = json.toString();
		} catch (JSONException e) {
	        str = "";
			e.printStackTrace();
		}
		return str;
	}

}
