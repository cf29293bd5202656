/*
 * Holds a user's saved game state as one string per category, plus record metadata. createJson
 * writes the categories out under short keys; for example, items goes under ui, stages under usi
 * and objectId under udsk_doid. ownerId, app_state_id, created and updated are kept but not
 * written. The nested app state is added only when set.
 */
package org.cocos2dx.cpp;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData{

	private String objectId;
	private Date created;
	private Date updated;
	private String ownerId;
	/**
	 * Each category is stored as a string, so createJson writes it as a string value, not as a
	 * nested object.
	 */
	private String login_bonus;
	private String parties;
	private String status;
	private String stages;
	/**
	 * Kept alongside app_state but never serialised.
	 */
	private String app_state_id;
	/**
	 * Optional: createJson leaves out the app_state key when this is null.
	 */
	private AppStateDatas app_state;

	private String items;
	private String albums;
	private String characters;
	private String character_commons;
	private String missions;
	private String user_missions;


	public String getAlbums(){return this.albums ;}
	public String getCharacters(){return this.characters ;}
	public String getCharacter_Commons(){return this.character_commons ;}
	public String getItems(){return this.items ;}
	public String getMissions(){return this.missions ;}
	public String getUser_missions(){return this.user_missions ;}

	public String getLogin_bonus(){return this.login_bonus ;}
	public String getParties(){return this.parties ;}
	public String getStatus(){return this.status ;}
	public String getStages(){return this.stages ;}
	public String getApp_state_id(){return this.app_state_id ;}


	public String getOwnerId(){return this.ownerId;}
	public String getObjectId(){return this.objectId ;}
	public Date getCreated(){return this.created ;}
	public Date getUpdated(){return this.updated ;}
	public AppStateDatas getApp_State(){return this.app_state ;}

	public void setAlbums(String albums){this.albums = albums;}
	public void setCharacters(String characters){this.characters = characters;}
	public void setCharacter_Commons(String character_commons){this.character_commons = character_commons;}
	public void setItems(String items){this.items = items;}
	/**
	 * The parameter is singular, but it fills the missions field, which createJson writes under
	 * umm.
	 */
	public void setMissions(String mission){this.missions = mission;}
	public void setUser_missions(String user_mission){this.user_missions = user_mission;}

	public void setLogin_bonus(String login_bonus){this.login_bonus = login_bonus;}
	public void setParties(String parties){this.parties = parties;}
	public void setStatus(String status){this.status = status;}
	public void setStages(String stages){this.stages = stages;}
	public void setApp_state_id(String app_state_id){this.app_state_id = app_state_id;}

	public void setOwnerId(String ownerId){this.ownerId = ownerId;}
	public void setObjectId(String objectId){this.objectId = objectId;}
	public void setCreated(Date created){this.created = created;}
	public void setUpdated(Date updated){this.updated = updated;}
	public void setApp_State(AppStateDatas app_state){this.app_state = app_state;}

	/*JSON形式の文字列に変換*/
	public String createJson(){
		JSONObject json = new JSONObject();
		String jsonStr ="";

		try{
			// Whatever reads this JSON must use these exact short keys, so renaming one changes
			// the output format.
			json.put("uba", this.albums) ;
			json.put("uc",this.characters) ;
			json.put("uccp",this.character_commons) ;
			json.put("ui",this.items) ;
			json.put("umm",this.missions) ;
			// user_missions goes under um, next to umm for missions, so take care not to swap the
			// two.
			json.put("um",this.user_missions);
			json.put("up",this.parties);
			json.put("ud",this.status);
			json.put("usi",this.stages) ;

			// Null fields vanish from the output because JSONObject.put removes a key given a null
			// value.
			json.put("udsk_doid", this.objectId);
			json.put("ul",this.login_bonus);

			if (this.app_state != null) {
				json.put("app_state", this.app_state.createJSON());
			}

			jsonStr = json.toString();
		}catch(JSONException e){
			// On failure the partly built object is dropped and an empty string is returned.
			e.printStackTrace();
		}
		return jsonStr;
	}
}
