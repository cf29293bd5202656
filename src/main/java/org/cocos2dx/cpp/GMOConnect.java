/*
 * Wraps the Backendless SDK: entry_gmoService must run first to set the server URL and register
 * the app, after which each public method starts one asynchronous request and returns at once.
 * Success results reach AppActivity.setSuccessData as one JSON string, and every fault handler
 * passes code, message and detail to AppActivity.setErrorStatus. User calls flatten the user's
 * properties into a JSON object with Dates as GMT text, and update_userStatus needs the current
 * user that a login leaves behind. Queries double single quotes in their where clauses. Saves
 * create a row when no objectId is given and overwrite that row otherwise.
 */
package org.cocos2dx.cpp;

import android.content.Context;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GMOConnect {
	/* 認証ＩＤ＆暗号化キー */
	private static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
	/**
	 * Passed with APPLICATION_ID and VERSION to Backendless.initApp; entry_gmoService is the only
	 * place these constants are used.
	 */
	private static final String SECRET_KEY = "YOUR_SECRET_KEY";
	/* サーバー URL */
	private static final String 		SERVER_URL = System.getProperty( "gmo.server.url", "https://api.gmo-mbaas.com" );
	/* BackendlessアプリのバージョンNo.を指定します。 */
	private static final String 		VERSION	= "v1";
	
	
	/* 通信初期化処理 */
	public void entry_gmoService( Context context )
	{
		/* GMOにアクセス設定 */
		Backendless.setUrl( SERVER_URL );
		/* GMO初期設定 */
		Backendless.initApp( context 		,
                             APPLICATION_ID ,
                             SECRET_KEY     ,
                             VERSION         );
	}
	
	
	/* ログイン処理/成功するとカレントユーザーが設定されて返ってくる */
	/* identity:ログイン名 password:パスワード */
	public void login( String identity , String password )
	{
		// Asynchronous: the method returns before the server answers, and the outcome arrives
		// later on handleResponse or handleFault. A successful login also makes this user the
		// Backendless current user, which update_userStatus depends on.
		Backendless.UserService.login( identity , password,
                        new BackendlessCallback<BackendlessUser>()
                        {
                        	@Override
                            public void handleResponse( BackendlessUser currentUser )
                            {
                        		AppActivity.Log( "login ok" );
                        		JSONObject json = new JSONObject();
                        		try {
                        			// Flattens every user property into a string-valued JSON
                        			// object. Date values become GMT text in the yyyy-MM-dd
                        			// HH:mm:ss pattern and all other values are cast to String. A
                        			// property whose value is null is left out, because
                        			// JSONObject.put with null removes the key.
                        			for( Map.Entry<String, Object> p : currentUser.getProperties().entrySet() )
                        			{
                        				String key = p.getKey();
                        				String value = "";
                        				if( p.getValue() instanceof Date )
                        				{
                        					// Only this formatter runs in GMT.
                        					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                           					// A new formatter is built for each Date property and
                           					// pinned to GMT, so the text does not depend on the
                           					// device's time zone.
                           					sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                        					value = sdf.format( (Date)p.getValue() );
                        				}
                        				else
                        				{
                        					value = (String)p.getValue();
                        				}
                        				//JSON化
                        				json.put( key, value );
                        			}
                        			//JSONをC++に返す
                        			AppActivity.setSuccessData( json.toString() );
                        		} catch (JSONException e) {
                        			// A JSONException here only prints a stack trace; neither
                        			// setSuccessData nor setErrorStatus is called on this path.
                        			e.printStackTrace();
                        		}
                            }

                            @Override
                            public void handleFault( BackendlessFault fault )
                            {
                            	// Forwards the fault as three separate values (code, message and
                            	// detail); every other fault handler in this class does the same.
                            	AppActivity.setErrorStatus( fault.getCode() ,
                            			                    fault.getMessage() ,
                            			                    fault.getDetail()   );
                            }
                         });
	}
	
	/* ログアウト */
	public void logout( )
	{
		// Ends the backend session. Success is reported as an empty string, because there is no
		// user data to return.
		Backendless.UserService.logout( new BackendlessCallback<Void>()
				{
					@Override
					public void handleResponse(Void currentUser)
					{
						AppActivity.setSuccessData( "" );
					}
					
					@Override
					public void handleFault(BackendlessFault fault)
					{
						AppActivity.setErrorStatus( fault.getCode() ,
								                    fault.getMessage() ,
								                    fault.getDetail()   );
					}
				});
	}
	
	/* ユーザーの登録　 */
	public void userRegistration( )
	{
		// new BackendlessUserオブジェクトの作成
		BackendlessUser user = new BackendlessUser( );
		// データの設定
		String uuid = UUID.randomUUID().toString();
		// Builds an id from a random UUID, a hyphen, the fixed text 2UDBF, then a 3-digit and a
		// 4-digit zero-padded random number. For example, draws of 7 and 42 give
		// "<uuid>-2UDBF0070042", which is 36 + 1 + 5 + 3 + 4 = 49 characters in all.
		String user_id = String.format( "%s-%s%03d%04d" ,
				                        uuid ,
				                        "2UDBF" ,
				                        (int)(Math.random() * 1000) ,
				                        (int)(Math.random() * 10000) );
		// パスワードは暗号論的乱数で生成する
		SecureRandom random = new SecureRandom();
		// Five values in 0..999, each padded to three digits, give a 15-character numeric string.
		// For example, 7, 42, 0, 999, 5 give "007042000999005".
		String pass_word = String.format( "%03d%03d%03d%03d%03d" ,
				                          random.nextInt( 1000 ) ,
				                          random.nextInt( 1000 ) ,
				                          random.nextInt( 1000 ) ,
				                          random.nextInt( 1000 ) ,
				                          random.nextInt( 1000 ) );
      	// The random id goes into the custom property "id" and the 15-digit password into the
      	// account password, both on the object that register sends.
      	user.setProperty( "id" , user_id );
      	user.setPassword( pass_word );
      	// 登録
      	Backendless.UserService.register( user,
                                      new BackendlessCallback<BackendlessUser>()
                                      {
                                	        @Override
                                            public void handleResponse( BackendlessUser registeredUser )
                                            {
                                            	// Same flattening as in login: Dates become GMT
                                            	// text, other values are cast to String and
                                            	// null-valued properties are dropped.
                                            	JSONObject json = new JSONObject();
                                        		try {
                                        			for( Map.Entry<String, Object> p : registeredUser.getProperties().entrySet() )
                                        			{
                                        				String key = p.getKey();
                                        				String value = "";
                                        				if( p.getValue() instanceof Date )
                                        				{
                                        					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                           					sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                                        					value = sdf.format( (Date)p.getValue() );
                                        				}
                                        				else
                                        				{
                                        					value = (String)p.getValue();
                                        				}
                                        				//JSON化
                                        				json.put( key, value );
                                        			}
                                        			//JSONをC++に返す
                                        			AppActivity.setSuccessData( json.toString() );
                                        		} catch (JSONException e) {
                                        			// As in login, a JSONException leaves the caller
                                        			// without either report.
                                        			e.printStackTrace();
                                        		}
                                            }

                                            @Override
                                            public void handleFault( BackendlessFault fault )
                                            {
                                            	// 失敗
                                            	AppActivity.setErrorStatus( fault.getCode() ,
								                                            fault.getMessage() ,
								                                            fault.getDetail()   );
                                            	
                                            }
                                         } );
	}
	
	/* ユーザーステータスを問い合わせる */
	/* identity:ログイン名 password:パスワード */
	public void search_userStatus( String identity , String password )
	{
		// Performs a full login with the same request and result format as login, minus the log
		// line, so it also replaces the current user.
		Backendless.UserService.login( identity , password,
                new BackendlessCallback<BackendlessUser>()
                {
                	@Override
                    public void handleResponse( BackendlessUser currentUser )
                    {
                		JSONObject json = new JSONObject();
                		try {
                			for( Map.Entry<String, Object> p : currentUser.getProperties().entrySet() )
                			{
                				String key = p.getKey();
                				String value = "";
                				if( p.getValue() instanceof Date )
                				{
                					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                   					sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                					value = sdf.format( (Date)p.getValue() );
                				}
                				else
                				{
                					value = (String)p.getValue();
                				}
                				//JSON化
                				json.put( key, value );
                			}
                			//JSONをC++に返す
                			AppActivity.setSuccessData( json.toString() );
                		} catch (JSONException e) {
                			e.printStackTrace();
                		}
                    }

                    @Override
                    public void handleFault( BackendlessFault fault )
                    {
                    	AppActivity.setErrorStatus( fault.getCode() ,
                    			                    fault.getMessage() ,
                    			                    fault.getDetail()   );
                    }
                  } );
	}
	
	/* ユーザーステータス更新 */
	public void update_userStatus( String		data_object_id,
                                   boolean		isPassUpdate,
                                   String		pass_expiration_date,
                                   String		campaign_object_id )
	{
		// Requires a current user, which login and search_userStatus set. The changed properties
		// are set on that user object locally, and then the whole user is sent by update.
		BackendlessUser user = Backendless.UserService.CurrentUser( );
		// Both ids are written on every call with whatever the caller passes.
		user.setProperty( "data_object_id" , data_object_id );
		user.setProperty( "campaign_object_id" , campaign_object_id );
		// When isPassUpdate is false, this call leaves the password and pass_expiration_date
		// unchanged. When it is true, a new random password replaces the old one and the expiry
		// string is stored as given.
		if( isPassUpdate )
		{
			// パスワードは暗号論的乱数で生成する
			SecureRandom random = new SecureRandom();
			// Same 15-digit scheme as the registration password.
			String pass_word = String.format( "%03d%03d%03d%03d%03d" ,
                                              random.nextInt( 1000 ) ,
                                              random.nextInt( 1000 ) ,
                                              random.nextInt( 1000 ) ,
                                              random.nextInt( 1000 ) ,
                                              random.nextInt( 1000 ) );
			user.setPassword( pass_word );
			user.setProperty( "pass_expiration_date" , pass_expiration_date );
		}
		// 更新
		Backendless.UserService.update( user,
		                                new BackendlessCallback<BackendlessUser>()
          		                        {
                         	                @Override
                         	                public void handleResponse( BackendlessUser currentUser )
                         	                {
                         		                AppActivity.Log( "update_userStatus ok" );
                         		                JSONObject json = new JSONObject();
                         		                try {
                         			                // Reports the updated user in the same flattened
                         			                // form as login.
                         			                for( Map.Entry<String, Object> p : currentUser.getProperties().entrySet() )
                         			                {
                         				                String key = p.getKey();
                         				                String value = "";
                         				                if( p.getValue() instanceof Date )
                         				                {
                         					                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                         					                sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                         					                value = sdf.format( (Date)p.getValue() );
                         				                }
                         				                else
                         				                {
                         					                value = (String)p.getValue();
                         				                }
                         				                //JSON化
                         				                json.put( key, value );
                         			                }
                         			                //JSONをC++に返す
                         			                AppActivity.setSuccessData( json.toString() );
                         		                } catch (JSONException e) {
                         			                e.printStackTrace();
                         		                }
                         	                }

                                            @Override
                                            public void handleFault( BackendlessFault fault )
                                            {
                            	                AppActivity.setErrorStatus( fault.getCode() ,
                            			                                    fault.getMessage() ,
                            			                                    fault.getDetail()   );
                                            }
                                          } );
	}
	
	/* ユーザーのゲームデータ詳細情報をセーブする */
	/* BaaSはJSONをテキストとして保存するだけなので配列などはStringで保存してください*/
	public void save_userData( String object_id,
                               String albums,
                               String characters,
                               String character_commons,
                               String items,
                               String missions,
                               String user_missions,
                               String parties,
                               String status,
                               String stages,
                               String login_bonus,
                               String app_state_id )
	{
		/* ユーザー情報をセーブする */
		UserData ud = new UserData( );
		AppActivity.Log( "save_userData start" );
		/* ObjectIdが空の場合は新規データとしてセーブ */
		if( object_id != null && ( !object_id.equals( "" ) ) )
		{
			/* ObjectIdが存在する場合はそのIdに対して書き込み */
			ud.setObjectId( object_id );
		}
		// All eleven fields are copied from the arguments on every call; none are read back from a
		// stored row first.
		ud.setAlbums( albums );
		ud.setCharacters( characters );
		ud.setCharacter_Commons( character_commons );
		ud.setItems( items );
		ud.setMissions( missions );
		ud.setUser_missions( user_missions );
		ud.setParties( parties );
		ud.setStatus( status );
		ud.setStages( stages );
		ud.setLogin_bonus( login_bonus );
		ud.setApp_state_id( app_state_id );
		// On success, the server's copy of the saved row is reported through UserData.createJson.
		// For a new row, that copy is the first to carry the server-assigned objectId, which is
		// the key load_userData looks rows up by.
		Backendless.Persistence.save( ud ,
                                      new BackendlessCallback<UserData>( )
                                      {
                                    	  public void handleResponse( UserData user )
                                    	  {
                                    		  AppActivity.Log( "save_userData ok" );
                                    		  AppActivity.setSuccessData( user.createJson( ) );
                                    	  }
                                    	  @Override
                                    	  public void handleFault( BackendlessFault fault )
                                    	  {
                                    		  AppActivity.Log( "save_userData no" );
                                    		  // Logs code, message and detail run together with no
                                    		  // separator, then forwards them as usual.
                                    		  AppActivity.Log( fault.getCode() + fault.getMessage() + fault.getDetail() );
                                		      AppActivity.setErrorStatus( fault.getCode() ,
                                			                              fault.getMessage() ,
                                			                              fault.getDetail()   );
                                    	  }
                                      } );
	}
	
	/* ユーザーのゲームデータを復帰する */
	public void load_userData( String object_id )
	{
		// Looks up the UserData row whose objectId equals object_id and reports it through the
		// same createJson that is used after a save.
		Backendless.Persistence.of( UserData.class )
		   .findById( object_id,
				      new BackendlessCallback<UserData>( )
                      {
			              public void handleResponse( UserData user )
			              {
				              AppActivity.setSuccessData( user.createJson( ) );
			              }
                          @Override
                          public void handleFault( BackendlessFault fault )
                          {
                	          AppActivity.setErrorStatus( fault.getCode() ,
                			                              fault.getMessage() ,
                			                              fault.getDetail()   );
                          }
                      } );
	}
	
	/* お知らせデータ取得 */
	public void load_noticeDatas( String date )
	{
		BackendlessDataQuery query = new BackendlessDataQuery();
		/* シングルクォートをエスケープする */
		String date_value = date == null ? null : date.replace( "'" , "''" );
		// Selects notices whose window contains date, meaning openDate <= date <= closeDate with
		// both ends inclusive, compared the way the backend compares these columns.
		String where = String.format( "openDate <= '%s' AND closeDate >= '%s'" , date_value , date_value );
		query.setWhereClause( where );
		Backendless.Persistence.of( noticeData.class )
		  .find( query ,
				 new BackendlessCallback<BackendlessCollection<noticeData>>( )
				 {
					 public void handleResponse( BackendlessCollection<noticeData> notice_data )
					 {
						//JSON形式で送る
						JSONObject json = new JSONObject();
						try {
					        // The list is read through a raw iterator and each element is cast to
					        // HashMap, so rows are handled as column-name maps rather than as
					        // noticeData objects.
					        List<noticeData> data= notice_data.getData();
					        int cnt = 0;
							for( Iterator<?> itr = data.listIterator() ; itr.hasNext() ; )
							{
								@SuppressWarnings("unchecked")
								HashMap<String, Object> row = (HashMap<String, Object>)itr.next( );
								// Only rows with an imgPath column add an entry, under the keys
								// "0", "1" and so on. The counter advances only on added rows, so
								// the keys stay consecutive: rows A (imgPath a), B (none) and C
								// (imgPath c) give {"0":"a","1":"c"}.
								if( row.containsKey( "imgPath" ) )
								{
									String key = String.format( "%d" , cnt );
									// imgPath is the only column copied from each row, and it is
									// cast to String.
									String value = (String)row.get( "imgPath" );
									json.put( key , value );
									cnt++;
								}
							}
						    //本体送信
							AppActivity.setSuccessData(json.toString());
						} catch (JSONException e) {
							// On a JSONException nothing is reported to either AppActivity
							// callback.
							e.printStackTrace();
						}
					 }
					 @Override
					 public void handleFault( BackendlessFault fault )
					 {
						 AppActivity.setErrorStatus( fault.getCode() ,
								                     fault.getMessage() ,
								                     fault.getDetail()   );
				     }
				 } );
	}
	
	/* シリアルコード確認 */
	public void search_serialCode( String serial_id )
	{
		// Finds rows whose serial_key equals serial_id, with quotes doubled as in
		// load_noticeDatas; every matching row is returned.
		BackendlessDataQuery query = new BackendlessDataQuery();
		/* シングルクォートをエスケープする */
		String where = String.format( "serial_key = '%s'" ,
		                              serial_id == null ? null : serial_id.replace( "'" , "''" ) );
		query.setWhereClause( where );
		Backendless.Persistence.of( serialDatas.class )
		  .find( query ,
				 new BackendlessCallback<BackendlessCollection<serialDatas>>( )
				 {
					 public void handleResponse( BackendlessCollection<serialDatas> sd_data )
					 {
						// Joins each row's createJSON into JSON array text, with a comma before
						// every element except the first. No rows give "[]", and rows r1 and r2
						// give "[r1,r2]".
						int cnt = 0;
						String str = "[";
						Iterator<serialDatas> serialdata_iterator = sd_data.getData().iterator();
						while( serialdata_iterator.hasNext() )
						{
							serialDatas nd = serialdata_iterator.next();
							String value = nd.createJSON();
							if( cnt > 0 )
							{
								str += ",";
							}
							str += value;
							cnt++;
						}
						str += "]";
						AppActivity.setSuccessData( str );
					 }
					 @Override
					 public void handleFault( BackendlessFault fault )
					 {
						 AppActivity.setErrorStatus( fault.getCode() ,
								                     fault.getMessage() ,
								                     fault.getDetail()   );
				     }
				 } );
	}
	
	/* シリアルコードセーブ */
	public void save_serialCode( String	object_id,
                                 String serial_id,
                                 int serial_type,
                                 int reward_item_id,
                                 int reward_type,
                                 int reward_number )
	{
		/* シリアル情報をセーブする */
		serialDatas ud = new serialDatas( );
		/* ObjectIdが空の場合は新規データとしてセーブ */
		if( object_id != null && ( !object_id.equals( "" ) ) )
		{
			/* ObjectIdが存在する場合はそのIdに対して書き込み */
			ud.setObjectId( object_id );
		}
		ud.setSerial_Key( serial_id );
		ud.setReward_Item_Id( reward_item_id );
		ud.setReward_Type( reward_type );
		ud.setReward_Number( reward_number );
		ud.setSerial_Type( serial_type );
		// Every call sets available to false, so re-saving an existing code through its objectId
		// also resets this flag.
		ud.setAvailable( false );
		Backendless.Persistence.save( ud ,
				                      new BackendlessCallback<serialDatas>( )
                                      {
			                              public void handleResponse( serialDatas sd )
			                              {
				                              // Reports the server's copy of the saved row, not
				                              // the local ud object.
				                              AppActivity.setSuccessData( sd.createJSON( ) );
			                              }
                                          @Override
                                          public void handleFault( BackendlessFault fault )
                                          {
                	                          AppActivity.setErrorStatus( fault.getCode() ,
                			                                              fault.getMessage() ,
                			                                              fault.getDetail()   );
                                          }
                                      } );
	}
	
	/* 検索キーワードの作成 */
	public void create_campaignID( String owner_id )
	{
		/* 情報を設定 */
		CampaignDatas ud = new CampaignDatas( );
		/* 初期データはオーナーＩＤとカウントのみ */
		ud.setUser_data_id( owner_id );
		// The owner_id argument goes into user_data_id, not ownerId. ownerId and campaign_id stay
		// null, so createJSON later leaves owner_id and campaign_id out of the result.
		ud.setCampaign_cnt( 0 );
		/* セーブを実行する */
		/* ここは新規作成のみ */
		AppActivity.Log( "create campaign" );
		Backendless.Persistence.save( ud,
                new BackendlessCallback<CampaignDatas>( )
                {
                    public void handleResponse( CampaignDatas cd )
                    {
	                    AppActivity.Log( "create campaign ok" );
	                    // The returned object carries the server-assigned objectId, which
	                    // createJSON writes as object_id; passing it to save_campaignID updates
	                    // this row instead of adding another.
	                    AppActivity.setSuccessData( cd.createJSON( ) );
                    }
                    @Override
                    public void handleFault( BackendlessFault fault )
                    {
                    	AppActivity.Log( "create campaign no" );
                    	// Logs one line joining code, message and detail before the same error
                    	// report as elsewhere.
                    	AppActivity.Log( fault.getCode() + " message:" + fault.getMessage() + " detil:" + fault.getDetail() );
        			    AppActivity.setErrorStatus( fault.getCode() ,
        			    		                    fault.getMessage() ,
        			    		                    fault.getDetail()   );
                    }
                } );
	}
	
	/* 検索キーワードをテーブルで検索 */
	public void search_campaignID( String campaign_id )
	{
		// Exact match on campaign_id, with quotes doubled, and the result is joined into an array
		// as in search_serialCode.
		BackendlessDataQuery query = new BackendlessDataQuery();
		/* シングルクォートをエスケープする */
		String where = String.format( "campaign_id = '%s'" ,
		                              campaign_id == null ? null : campaign_id.replace( "'" , "''" ) );
		query.setWhereClause( where );
		Backendless.Persistence.of( CampaignDatas.class )
		  .find( query ,
				 new BackendlessCallback<BackendlessCollection<CampaignDatas>>( )
				 {
					 public void handleResponse( BackendlessCollection<CampaignDatas> cd_data )
					 {
						// An empty result gives "[]". Each element is an object string from
						// CampaignDatas.createJSON, whose app_state value, when present, is itself
						// a JSON string.
						int cnt = 0;
						String str = "[";
						Iterator<CampaignDatas> campaigndata_iterator = cd_data.getData().iterator();
						while( campaigndata_iterator.hasNext() )
						{
							CampaignDatas nd = campaigndata_iterator.next();
							String value = nd.createJSON();
							if( cnt > 0 )
							{
								str += ",";
							}
							str += value;
							cnt++;
						}
						str += "]";
						AppActivity.setSuccessData( str );
					 }
					 @Override
					 public void handleFault( BackendlessFault fault )
					 {
						 AppActivity.setErrorStatus( fault.getCode() ,
								                     fault.getMessage() ,
								                     fault.getDetail()   );
				     }
				 } );
	}
	
	/* キャンペーンデータの保存 */
	public void save_campaignID( String object_id,
			                     String campaign_id,
                                 int campaign_cnt,
                                 String user_data_id )
	{
		/* キャンペーン情報をセーブする */
		CampaignDatas ud = new CampaignDatas( );
		/* ObjectIdが空の場合は新規データとしてセーブ */
		if( object_id != null && ( !object_id.equals( "" ) ) )
		{
			/* ObjectIdが存在する場合はそのIdに対して書き込み */
			ud.setObjectId( object_id );
		}
		/* キャンペーンＩＤ */
		ud.setCampaign_id( campaign_id );
		/* カウンター */
		ud.setCampaign_cnt( campaign_cnt );
		// The same value fills both user_data_id and ownerId on the object that is sent.
		ud.setUser_data_id( user_data_id );
		ud.setOwnerId( user_data_id );
		/* セーブを実行する */
		Backendless.Persistence.save( ud ,
				                      new BackendlessCallback<CampaignDatas>( )
                                      {
			                              // Reports the server's copy of the saved campaign
			                              // through CampaignDatas.createJSON, so object_id is
			                              // present for later updates.
			                              public void handleResponse( CampaignDatas cd )
			                              {
				                              AppActivity.setSuccessData( cd.createJSON( ) );
			                              }
                                          @Override
                                          public void handleFault( BackendlessFault fault )
                                          {
                	                          AppActivity.setErrorStatus( fault.getCode() ,
                			                                              fault.getMessage() ,
                			                                              fault.getDetail()   );
                                          }
                                      } );
	}
	
	/* プレゼントデータ受け取り */
	public void load_presentDatas( String user_data_object_id )
	{
		// Matches rows for this user_data_id whose isReceived equals 0, with quotes in the id
		// doubled as elsewhere.
		BackendlessDataQuery query = new BackendlessDataQuery();
		/* シングルクォートをエスケープする */
		String where = String.format( "user_data_id = '%s' AND isReceived = 0" ,
		                              user_data_object_id == null ? null : user_data_object_id.replace( "'" , "''" ) );
		query.setWhereClause( where );
		Backendless.Persistence.of( PresentDatas.class )
		  .find( query ,
				 new BackendlessCallback<BackendlessCollection<PresentDatas>>( )
				 {
					 public void handleResponse( BackendlessCollection<PresentDatas> pd_data )
					 {
						// Same comma-joined array format as search_serialCode, built from
						// PresentDatas.createJSON, so no matches give "[]".
						int cnt = 0;
						String str = "[";
						Iterator<PresentDatas> presentdata_iterator = pd_data.getData().iterator();
						while( presentdata_iterator.hasNext() )
						{
							PresentDatas nd = presentdata_iterator.next();
							String value = nd.createJSON();
							if( cnt > 0 )
							{
								str += ",";
							}
							str += value;
							cnt++;
						}
						str += "]";
						AppActivity.setSuccessData( str );
					 }
					 @Override
					 public void handleFault( BackendlessFault fault )
					 {
						 AppActivity.setErrorStatus( fault.getCode() ,
								                     fault.getMessage() ,
								                     fault.getDetail()   );
				     }
				 } );
	}
	
	/* プレゼントデータ追加 */
	public void save_presentData( String object_id,
                                  String	user_data_id,
                                  int		item_type,
                                  int		item_id,
                                  int		number,
                                  boolean   isReceived,
                                  String message )
	{
		/* プレゼント情報をセーブする */
		PresentDatas ud = new PresentDatas( );
		/* ObjectIdが空の場合は新規データとしてセーブ */
		if( object_id != null && ( !object_id.equals( "" ) ) )
		{
			/* ObjectIdが存在する場合はそのIdに対して書き込み */
			ud.setObjectId( object_id );
		}
		/* データＩＤ */
		ud.setUser_Data_Id( user_data_id );
		/* アイテムＩＤ */
		ud.setItem_Id( item_id );
		/* アイテムタイプ */
		ud.setItem_Type( item_type );
		/* 個数 */
		ud.setNumber( number );
		/* 受け取りフラグ */
		ud.setIsReceived( isReceived );
		// Every field is taken from the arguments, so this call both adds a present and, given an
		// existing objectId, rewrites one, including its isReceived flag.
		ud.setMessage( message );
		/* セーブを実行する */
		Backendless.Persistence.save( ud ,
				                      new BackendlessCallback<PresentDatas>( )
                                      {
			                              public void handleResponse( PresentDatas pd )
			                              {
				                              AppActivity.setSuccessData( pd.createJSON( ) );
			                              }
                                          @Override
                                          public void handleFault( BackendlessFault fault )
                                          {
                	                          AppActivity.setErrorStatus( fault.getCode() ,
                			                                              fault.getMessage() ,
                			                                              fault.getDetail()   );
                                          }
                                      } );
	}
	
	/* アプリ状態取得 */
	public void load_appState( String object_id )
	{
		/* IDで取得する */
		Backendless.Persistence.of( AppStateDatas.class ).findById( object_id ,
						             new BackendlessCallback<AppStateDatas>( )
	                                 {
				                         // Reports AppStateDatas.createJSON, so only status_code,
				                         // message, is_open_campaign and present_time reach the
				                         // caller; objectId and the timestamps are not included.
				                         public void handleResponse( AppStateDatas pd )
				                         {
					                         AppActivity.setSuccessData( pd.createJSON( ) );
				                         }
	                                     @Override
	                                     public void handleFault( BackendlessFault fault )
	                                     {
	                	                     AppActivity.setErrorStatus( fault.getCode() ,
	                			                                         fault.getMessage() ,
	                			                                         fault.getDetail()   );
	                                     }
	                                 } );
	}

}
