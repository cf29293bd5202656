/*
 * Holds one present record as plain fields with getters and setters and serialises it with
 * createJSON. Dates are kept but never written to JSON. The nested app state is included only when
 * it is present.
 */
package org.cocos2dx.cpp;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PresentDatas {

	/*必要なフィールド順にフィールドを用意*/
	private String objectId;
	private Date created;
	private Date updated;
	private String ownerId;
	/**
	 * Optional: createJSON leaves out the app_state key when this is null.
	 */
	private AppStateDatas app_state;

	private String message;
	private String user_data_id;
	/**
	 * The int fields default to 0 and isReceived to false until set, and createJSON always writes
	 * them.
	 */
	private int item_id;
	private int item_type;
	private int number;
	private boolean isReceived;

	/*ゲッター*/
	public String getObjectId(){return this.objectId ;}
	public Date getCreated(){return this.created ;}
	public Date getUpdated(){return this.updated ;}
	public String getOwnerId(){return this.ownerId ;}
	public AppStateDatas getApp_State(){return this.app_state;}
	public String getUser_Data_Id(){return this.user_data_id ;}
	public int getItem_Id(){return this.item_id ;}
	public int getItem_Type(){return this.item_type ;}
	public int getNumber(){return this.number ;}
	public boolean getIsReceived(){return this.isReceived ;}

	public String getMessage(){ return this.message; }
	
	/*セッター*/
	public void setObjectId(String objectId){this.objectId = objectId;}
	public void setCreated(Date created){this.created = created;}
	public void setUpdated(Date updated){this.updated = updated;}
	public void setOwnerId(String ownerId){this.ownerId = ownerId;}
	public void setApp_State(AppStateDatas app_state){this.app_state = app_state;}
	public void setMessage(String message){this.message = message;}
	public void setUser_Data_Id(String user_data_id){
		this.user_data_id = user_data_id;
	}
	public void setItem_Id(int item_id){this.item_id = item_id;}
	public void setItem_Type(int item_type){this.item_type = item_type;}
	public void setIsReceived(boolean isReceived){this.isReceived = isReceived;}
	public void setNumber(int number){this.number = number;}

	/*JSON形式の文字列に変換*/
	public String createJSON(){
		String json_str = "";
		JSONObject json = new JSONObject();

		try{
			// JSONObject.put with a null value removes the key, so unset string fields are simply
			// missing from the output.
			json.put("object_id",this.objectId);
			json.put("owner_id",this.ownerId);
			json.put("user_data_id", this.user_data_id);
			// The same id is written under two keys, user_data_id and user_data.
			json.put("user_data", this.user_data_id);
			json.put("item_id",this.item_id);
			json.put("item_type",this.item_type);
			json.put("number",this.number);
			json.put("isReceived", this.isReceived);
			json.put("message",this.message);
			if (this.app_state != null) {
				// Puts whatever AppStateDatas.createJSON returns under the app_state key.
				json.put("app_state", app_state.createJSON());
			}
			
			json_str = json.toString();
			
		}catch(JSONException e){
			// On JSONException the partly built object is dropped and the initial empty string is
			// returned.
			e.printStackTrace();
		}
		return json_str;
	}
}
