/*
 * Holds one app-state record (backend ids and timestamps, a status code, a message, a present time
 * and a campaign-open flag) and turns its user-facing part into a JSON string, which
 * GMOConnect.load_appState reports and CampaignDatas nests inside its own JSON.
 */
package org.cocos2dx.cpp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStateDatas {
	
	/* GMO-MBaas 必須データ */
	private String	objectId;
	private Date	created;
	private Date	updated;
	
	/* User Datas */
	private String	status_code;
	private String	message;
	private Date	present_time;
	private boolean	is_open_campaign;
	
	public void setObjectId(String obj_id)
	{
		objectId	= obj_id;
	}
	public void setCreated(Date create_obj)
	{
		created		= create_obj;
	}
	public void setUpdated(Date update_obj)
	{
		updated		= update_obj;
	}
	public void setMessage( String message_text )
	{
		message		= message_text;
	}
	public void setPresent_Time( Date time )
	{
		present_time	= time;
	}
	public void setStatus_Code( String code_text )
	{
		status_code		= code_text;
	}
	public void setIs_Open_Campaign( boolean is_open )
	{
		is_open_campaign= is_open;
	}
	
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
	public String getMessage()
	{
		return message;
	}
	public Date getPresent_Time( )
	{
		return present_time;
	}
	public String getStatus_Code( )
	{
		return status_code;
	}
	public boolean getIs_Open_Campaign( )
	{
		return is_open_campaign;
	}
	
	
	/* JSONデータを生成する */
	@SuppressWarnings("deprecation")
	public String createJSON( )
	{
		JSONObject json = new JSONObject();
		String str = "";
		try {
			// JSONObject.put removes the key when given null, so a null status_code or message is
			// left out of the output rather than written as null.
			json.put("status_code", status_code );
			json.put("message", message );
			json.put("is_open_campaign", is_open_campaign );
			String pt = "";
			// present_time is always written, as GMT text when set and as an empty string
			// otherwise; objectId, created and updated are never written.
			if( present_time != null )
			{
				// Only this formatter runs in GMT.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Pinned to GMT so the text does not shift with the device's default time zone.
				sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
				pt = sdf.format( present_time );
				AppActivity.Log( pt );
			}
			json.put( "present_time", pt );
			str = json.toString();
		} catch (JSONException e) {
	        // An error gives an empty string, not partial JSON.
	        str = "";
			e.printStackTrace();
		}
		return str;
	}

}
