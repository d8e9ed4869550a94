package org.priratra.hdms.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.ConfigUtil;
import org.priratra.hdms.util.PathUtils;
import org.priratra.hdms.util.db.ConnectionParameters;
import org.priratra.hdms.util.db.DbConnector;

/**
* org.priratra.hdms.security is the package containing the Login
* Server and related security functions set to consolidate
* multiple login accounts into a single point of 
* authentication and authorization.
*
* <br>
* @see org.priratra.hdms.security.LoginServer
* @see org.priratra.hdms.security.Login
*/  

public class B4DxLoginServer extends UnicastRemoteObject implements LoginServer
{
private static Logger _log = Logger.getLogger("org.priratra.hdms.security");

static
{
	_log.setLevel(Level.FINEST);
	try
	{
		String logDir = PathUtils.getApplicationRoot() + "log/";
		FileHandler fh = new FileHandler(logDir+"LoginServer%g.xml", 200000, 20);
		_log.addHandler(fh);
	}
	catch(java.io.IOException e)
	{
		_log.log(Level.SEVERE, "Failed to open the log file!  Logging will go to the console.", e);
	}
}

private Crypto _crypto;
private Hashtable _sessions = new Hashtable();

public B4DxLoginServer() throws RemoteException
{
	try
	{
		_crypto = new Crypto();
		_crypto.init(true);
	}
	catch(Exception e) { throw new RemoteException("Failed to create an instance of the cryptographic utility.", e); }
}

public B4DxLoginServer(int port) throws RemoteException
{
	super(port);
	try
	{
		_crypto = new Crypto();
		_crypto.init(true);
	}
	catch(Exception e) { throw new RemoteException("Failed to create an instance of the cryptographic utility.", e); }
}

/**
* Registers the specifed remote object with the rmi registry
* using the specified name.  The third parameter specifies
* whether or not an attempt should be made to create the
* registry on port 1099 if it does not already exist.
*
* @param name the name to be used when registering
* the specifed remote object.
* @param remote the remote object to register.
* @param createRegistry indicates whether an attempt should be
* made to create the registry if an attempt to register fails
* on the first attempt.
*
* @exception RemoteException the registration failed.
* @exception MalformedURLException name is not formatted correctly.
*/

public static void registerToRegistry(String name, Remote remote, boolean createRegistry) throws RemoteException, MalformedURLException
{
	if(name==null) throw new IllegalArgumentException("registration name can not be null");
	
	try
	{
		Naming.rebind(name, remote);
	}
	catch(RemoteException e)
	{
		if(createRegistry)
		{
			LocateRegistry.createRegistry(1099).rebind(name, remote);
		}
		else throw e;
	}
}

public static void main(String args[])
{
	
	String loginServiceName = ConfigUtil.getLoginServiceName();
	
	try
	{
		try
		{
			String hostId = InetAddress.getLocalHost().getCanonicalHostName();
			_log.info("Starting login service: \"" + loginServiceName + "\" on " + hostId);
			
			B4DxLoginServer loginService = new B4DxLoginServer();
			registerToRegistry(loginServiceName, loginService, true);
			
			_log.info("Login service: \"" + loginServiceName + "\" started on " + hostId);
		}
		catch(Exception e)
		{
			_log.log(Level.SEVERE, "Error starting login service: \"" + loginServiceName + "\"", e);
		}
	}
	finally
	{
	}
}

/**
* Checks the specified username and password
* against the LGI user authentication database.
* If the user name and password are valid and 
* the user is authorized, a database connection
* to the specified database is created and the
* parameters necessary to use the connection are
* returned.
*
* @param dbAlias the database the user is attempting 
* to connect to.
* @param userId the user's LGI user id.
* @param pwd the user's password for the LGI system,
* encrypted with the server's public key.
* @param permission the security function the user
* must be authorized for.
*
* @return a ConnectionParameters instance containing the 
* information required for the client to establish a 
* database connection to the specified database instance.
*
* @exception RemoteException an error occurred in the 
* process of creating a connection to the specified 
* database or the user is not authorized to access
* the requested database.
*/

public ConnectionParameters login(String dbAlias, String userId, byte[] pwd, String permission) throws RemoteException 
{
	String clientHost = null;
	
	try
	{
		clientHost = getClientHost();
	}
	catch(ServerNotActiveException e)
	{
		_log.log(Level.WARNING, "Failed to retrieve client host id.  Will attempt to use localhost ...", e);
		try
		{
			clientHost = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch(Exception e1) 
		{ 
			_log.log(Level.WARNING, "Failed to retrieve name of localhost.  Will use null for client host.", e1); 
		}
	}
	
	ConnectionParameters cp = null;
	DbConnector dbc;
	
	try
	{
		dbc = DbConnector.getInstance(dbAlias);
		
		_log.info("Retrieved connection to " + dbc.getConnectionInfo() + " for " + userId);
	}
	catch(Exception e) 
	{
		String msg = "Failed to connect to the database. Check the conf/" + dbAlias + ".dbci file.";
		RemoteException re = new RemoteException(msg, e); 
		
		_log.log(Level.SEVERE, msg, re);
		
		throw re;
	}
	
	String clearPass = _crypto.decryptWithPrivateKey(pwd);
	Login lgiLogin = Login.getInstance(dbAlias);
	Login.Credentials credentials = lgiLogin.getCredentials(userId, clearPass);
	
	if(!credentials.isValid())
	{
		String msg = "Login failed! Check your user name and password.";
		RemoteException e = new RemoteException(msg);
		
		_log.log(Level.WARNING, msg, e);
		
		throw e;
	}
	
	if(!credentials.isActive())
	{
		String msg = "Login failed! This user account is not active.";
		RemoteException e = new RemoteException(msg);
		
		_log.log(Level.WARNING, msg, e);
		
		throw e;
	}
	
	if(!credentials.checkPermission(permission))
	{
		String msg = "ERROR: User " + userId + " is not authorized for the following: " + permission;
		RemoteException e = new RemoteException(msg);
		
		_log.log(Level.WARNING, msg, e);
		
		throw e;
	}
	
	_log.info("User " + userId + " *IS* authorized for the following: " + permission);
	_log.info("Client host " + clientHost + " connected to " + dbc.getConnectionInfo());
	
	return dbc.getConnectionParameters();
}

/**
* This method is used by clients to validate 
* the public key of the server to check that
* a trusted login server is being used.  The
* clients can calculate their own secure hash
* of the public key file and pass the hash to 
* this method.
*
* @param publicKeyDigest the secure hash of 
* the server's public key generated by the server 
* admin and distributed to clients which can be
* compared to a locally generated hash of the 
* server's public key downloaded by the client.
*
* @return a boolean specifying whether or not the
* key is valid
*/

public boolean validateKey(byte[] publicKeyDigest) throws RemoteException
{
	return Arrays.equals(_crypto.getPublicKeyDigest(), publicKeyDigest);
}
}
