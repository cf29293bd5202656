/*
 * Holds one serial code row: the backend's id and two timestamps, then the key, its type, the
 * reward item, reward type and count, and an available flag, each with a plain getter and setter.
 * createJSON turns the row into a JSON string under snake_case keys, writing objectId as object_id
 * and leaving created and updated out.
 */
package org.cocos2dx.cpp;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One serial code record.
 */
public class serialDatas {
	
	/* GMO-MBaas 必須データ */
	private String	objectId;
	private Date	created;
	private Date	updated;
	
	/* Serial Datas */
	private String	serial_key;
	private int		serial_type;
	private int		reward_item_id;
	private int		reward_type;
	private int		reward_number;
	private boolean	available;
	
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
	public String getSerial_Key()
	{
		return serial_key;
	}
	public int getSerial_Type()
	{
		return serial_type;
	}
	public int getReward_Item_Id()
	{
		return reward_item_id;
	}
	public int getReward_Type()
	{
		return reward_type;
	}
	public int getReward_Number()
	{
		return reward_number;
	}
	public boolean getAvailable()
	{
		return available;
	}
	
	public void setObjectId( String id )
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
	public void setSerial_Key( String key )
	{
		this.serial_key	= key;
	}
	public void setSerial_Type( int type )
	{
		this.serial_type	= type;
	}
	public void setReward_Item_Id( int item_id )
	{
		this.reward_item_id	= item_id;
	}
	public void setReward_Type( int type )
	{
		this.reward_type	= type;
	}
	public void setReward_Number( int number )
	{
		this.reward_number	= number;
	}
	public void setAvailable( boolean is_available )
	{
		this.available	= is_available;
	}
	
	/* JSONデータを生成する */
	public String createJSON( )
	{
		// A null objectId or serial_key leaves that key out, because org.json drops a key put with
		// null.
		JSONObject json = new JSONObject();
		// The empty string is what the caller gets if building the JSON fails, never null.
		String str = "";
		try {
			json.put("object_id", objectId );
			json.put("serial_key", serial_key );
			json.put("serial_type", serial_type );
			json.put("reward_item_id", reward_item_id );
			json.put("reward_type", reward_type );
			json.put("reward_number", reward_number );
			json.put("available", available );
			// Example: objectId "a1", serial_key "K1", serial_type 1, reward_item_id 2,
			// reward_type 3, reward_number 4 and available false give
			// {"object_id":"a1","serial_key":"K1","serial_type":1,"reward_item_id":2,"reward_type":3,"reward_number":4,"available":false},
			// with no key order promised.
			str = json.toString();
		} catch (JSONException e) {
	        str = "";
			e.printStackTrace();
		}
		return str;
	}

}
