package org.priratra.hdms.security;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.priratra.hdms.util.db.ConnectionParameters;

/**
 * The remote interface of the login server (see B4DxLoginServer): hands the connection
 * parameters of a database alias to a user who holds the given permission.
 */
public interface LoginServer extends Remote
{
    ConnectionParameters login(String dbAlias, String userId, byte[] pwd, String permission) throws RemoteException;

    boolean validateKey(byte[] publicKeyDigest) throws RemoteException;
}
