package mbaas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weborb.message.Body;
import weborb.message.Message;
import weborb.reader.AnonymousObject;
import weborb.reader.ArrayType;
import weborb.reader.MessageDataReader;
import weborb.reader.NamedObject;
import weborb.types.IAdaptingType;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.ErrMessage;

/**
 * Stand-in for the GMO mBaaS server (a Backendless 3.x server), which can't be had here: a plain
 * HTTP server on 127.0.0.1 that answers the AMF requests of the Backendless SDK, read and written
 * with the SDK's own weborb classes. It keeps users and tables in memory and serves the calls that
 * GMOConnect makes: register, login, logout and update of users; create, save, find (where clauses
 * of column = / <= / >= a quoted text or a number, joined by AND) and findById of rows. Rows that
 * only the game's operators write are put in with put().
 */
public class MbaasServer {
	private static final Pattern CONDITION = Pattern.compile(
			"\\s*(\\w+)\\s*(<=|>=|=)\\s*(?:'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?))\\s*(?:AND\\s+|$)", Pattern.CASE_INSENSITIVE );
	
	private final HttpServer server;
	/* users by id; passwords and session tokens apart from the properties */
	private final Map<String, Map<String, Object>> users = new HashMap<String, Map<String, Object>>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	/* table name -> objectId -> row */
	private final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<String, Map<String, Map<String, Object>>>();
	
	/* A fault that goes back to the SDK as an error message */
	private static class Fault extends Exception {
		final String code;
		
		Fault( String code, String message )
		{
			super( message );
			this.code = code;
		}
	}
	
	public MbaasServer() throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}
	
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	/** Puts a row into a table, as the game's operators do, and gives its objectId. */
	public synchronized String put( String table, Map<String, Object> row )
	{
		return create( table, row ).get( "objectId" ).toString();
	}
	
	private void handle( HttpExchange exchange ) throws IOException
	{
		Object reply;
		try {
			Message request = new MessageDataReader().readMessage( exchange.getRequestBody() );
			Map<?, ?> message = (Map<?, ?>)adapt( ( (Object[])request.getRequestBodyData() )[ 0 ] );
			synchronized ( this ) {
				reply = new AckMessage( null, null, invoke( (String)message.get( "operation" ),
				                                            (Object[])message.get( "body" ),
				                                            (Map<?, ?>)message.get( "headers" ) ), null );
			}
		} catch ( Fault fault ) {
			ErrMessage err = new ErrMessage();
			err.faultCode = fault.code;
			err.faultString = fault.getMessage();
			err.faultDetail = "";
			reply = err;
		} catch ( Exception e ) {
			throw new IOException( e );
		}
		
		try {
			Message response = new Message( 3f, null, new Body[] { new Body( "/1/onResult", "null", -1, null ) } );
			response.setRequestBodyData( new Object[] { reply } );
			byte[] bytes = Serializer.toBytes( response, 1 );
			exchange.getResponseHeaders().set( "Content-type", "application/x-amf" );
			exchange.sendResponseHeaders( 200, bytes.length );
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write( bytes );
			}
		} catch ( Exception e ) {
			throw new IOException( e );
		}
	}
	
	/* Plain Java values: maps for objects, whatever their class name, and Object[] for arrays */
	private static Object adapt( Object value )
	{
		if ( value instanceof NamedObject ) {
			return adapt( ( (NamedObject)value ).getTypedObject() );
		}
		else if ( value instanceof AnonymousObject ) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			for ( Map.Entry<?, ?> e : ( (Map<?, ?>)( (AnonymousObject)value ).getProperties() ).entrySet() ) {
				map.put( e.getKey(), adapt( e.getValue() ) );
			}
			return map;
		}
		else if ( value instanceof ArrayType ) {
			Object[] array = ( (Object[])( (ArrayType)value ).getArray() ).clone();
			for ( int i = 0; i < array.length; i++ ) {
				array[ i ] = adapt( array[ i ] );
			}
			return array;
		}
		return value instanceof IAdaptingType ? ( (IAdaptingType)value ).defaultAdapt() : value;
	}
	
	/* args: application id, version, then the call's own arguments */
	private Object invoke( String operation, Object[] args, Map<?, ?> headers ) throws Fault
	{
		switch ( operation ) {
			case "register":
				return register( toMap( args[ 2 ] ) );
			case "login":
				return login( (String)args[ 2 ], (String)args[ 3 ] );
			case "logout":
				tokens.remove( headers.get( "user-token" ) );
				return null;
			case "update":
				return update( (String)headers.get( "user-token" ), toMap( args[ 2 ] ) );
			case "create":
				return create( (String)args[ 2 ], toMap( args[ 3 ] ) );
			case "save":
				return save( (String)args[ 2 ], toMap( args[ 3 ] ) );
			case "find":
				Map<String, Object> query = toMap( args[ 3 ] );
				return find( (String)args[ 2 ], (String)query.get( "whereClause" ),
				             ( (Number)query.get( "pageSize" ) ).intValue(), ( (Number)query.get( "offset" ) ).intValue() );
			case "findById":
				return typed( (String)args[ 2 ], row( (String)args[ 2 ], (String)args[ 3 ] ) );
			default:
				throw new Fault( "0", "Unknown operation " + operation );
		}
	}
	
	@SuppressWarnings( "unchecked" )
	private static Map<String, Object> toMap( Object value )
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>( (Map<String, Object>)value );
		map.remove( "___class" );
		return map;
	}
	
	private Map<String, Object> register( Map<String, Object> user ) throws Fault
	{
		String id = (String)user.get( "id" );
		if ( users.containsKey( id ) ) {
			throw new Fault( "3033", "User already exists." );
		}
		
		passwords.put( id, (String)user.remove( "password" ) );
		user.put( "objectId", UUID.randomUUID().toString() );
		user.put( "created", new Date() );
		users.put( id, user );
		return typed( "Users", user );
	}
	
	private Map<String, Object> login( String id, String password ) throws Fault
	{
		if ( password == null || !password.equals( passwords.get( id ) ) ) {
			throw new Fault( "3003", "Invalid login or password." );
		}
		
		String token = UUID.randomUUID().toString();
		tokens.put( token, id );
		Map<String, Object> user = typed( "Users", users.get( id ) );
		user.put( "user-token", token );
		return user;
	}
	
	private Map<String, Object> update( String token, Map<String, Object> changes ) throws Fault
	{
		String id = tokens.get( token );
		if ( id == null ) {
			throw new Fault( "3064", "Not existing user token." );
		}
		
		Object password = changes.remove( "password" );
		if ( password != null ) {
			passwords.put( id, (String)password );
		}
		changes.remove( "user-token" );
		changes.put( "updated", new Date() );
		users.get( id ).putAll( changes );
		return typed( "Users", users.get( id ) );
	}
	
	private Map<String, Object> create( String table, Map<String, Object> row )
	{
		row.put( "objectId", UUID.randomUUID().toString() );
		row.put( "created", new Date() );
		row.put( "updated", null );
		if ( !tables.containsKey( table ) ) {
			tables.put( table, new LinkedHashMap<String, Map<String, Object>>() );
		}
		tables.get( table ).put( (String)row.get( "objectId" ), row );
		return typed( table, row );
	}
	
	private Map<String, Object> save( String table, Map<String, Object> row ) throws Fault
	{
		Map<String, Object> saved = row( table, (String)row.get( "objectId" ) );
		row.put( "created", saved.get( "created" ) );
		row.put( "updated", new Date() );
		tables.get( table ).put( (String)row.get( "objectId" ), row );
		return typed( table, row );
	}
	
	private Map<String, Object> row( String table, String objectId ) throws Fault
	{
		Map<String, Object> row = tables.containsKey( table ) ? tables.get( table ).get( objectId ) : null;
		if ( row == null ) {
			throw new Fault( "1000", "Entity with the specified ID cannot be found: Id - " + objectId );
		}
		return row;
	}
	
	private Map<String, Object> find( String table, String where, int pageSize, int offset ) throws Fault
	{
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		if ( tables.containsKey( table ) ) {
			for ( Map<String, Object> row : tables.get( table ).values() ) {
				if ( where == null || matches( row, where ) ) {
					found.add( typed( table, row ) );
				}
			}
		}
		
		Map<String, Object> collection = new HashMap<String, Object>();
		collection.put( "___class", "com.backendless.BackendlessCollection" );
		collection.put( "totalObjects", found.size() );
		collection.put( "data", found.subList( Math.min( offset, found.size() ), Math.min( offset + pageSize, found.size() ) ) );
		return collection;
	}
	
	/* Every condition must hold. Column names match case-insensitively; true and false count as 1 and 0. */
	private static boolean matches( Map<String, Object> row, String where ) throws Fault
	{
		Matcher m = CONDITION.matcher( where );
		boolean all = true;
		for ( int at = 0; at < where.length(); at = m.end() ) {
			if ( !m.region( at, where.length() ).lookingAt() ) {
				// Any other clause, such as one using OR, < or LIKE, gets fault 1017 here, whereas
				// Backendless accepts SQL-92 style where clauses with those operators.
				throw new Fault( "1017", "Invalid where clause: " + where );
			}
			
			Object value = null;
			for ( Map.Entry<String, Object> column : row.entrySet() ) {
				if ( column.getKey().equalsIgnoreCase( m.group( 1 ) ) ) {
					value = column.getValue();
				}
			}
			if ( value instanceof Boolean ) {
				value = (Boolean)value ? 1 : 0;
			}
			
			int order;
			if ( value == null ) {
				return false;
			}
			else if ( m.group( 4 ) != null && value instanceof Number ) {
				order = Double.compare( ( (Number)value ).doubleValue(), Double.parseDouble( m.group( 4 ) ) );
			}
			else {
				order = value.toString().compareTo( m.group( 3 ) != null ? m.group( 3 ).replace( "''", "'" ) : m.group( 4 ) );
			}
			
			String op = m.group( 2 );
			all &= op.equals( "=" ) ? order == 0 : op.equals( "<=" ) ? order <= 0 : order >= 0;
		}
		return all;
	}
	
	private static Map<String, Object> typed( String className, Map<String, Object> row )
	{
		Map<String, Object> copy = new HashMap<String, Object>( row );
		copy.put( "___class", className );
		return copy;
	}
}
