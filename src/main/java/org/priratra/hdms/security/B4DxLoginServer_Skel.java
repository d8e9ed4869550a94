/*
 * Receives remote calls for the login server and routes each one to login or validateKey on the
 * target object. dispatch first settles which operation is meant, either from a method hash or
 * from an index checked against the interface hash. It then reads the arguments from the call's
 * input stream in parameter order, releases that stream, invokes the server method and writes the
 * return value to the result stream. Stream failures are rethrown as UnmarshalException when
 * reading and MarshalException when writing.
 */
package org.priratra.hdms.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import org.priratra.hdms.util.db.ConnectionParameters;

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

public final class B4DxLoginServer_Skel
    implements Skeleton
{
    /**
     * Position in this table is the operation index: 0 is login and 1 is validateKey, matching the
     * case labels in dispatch.
     */
    private static final Operation operations[] = {
        new Operation("org.priratra.hdms.util.db.ConnectionParameters login(java.lang.String, java.lang.String, byte[], java.lang.String)"),
        new Operation("boolean validateKey(byte[])")
    };
    
    /**
     * Same value that dispatch compares against whenever a caller selects a method by index
     * instead of by hash.
     */
    private static final long interfaceHash = 8140094823571550238L;
    

    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        // A negative operation number means the caller named the method by hash, so the hash is
        // mapped to an index here; an unknown hash is refused before any argument is read.
        if(opnum<0)
        {
            if(hash==-8431583755918376866L)
            {
                opnum = 0;
            }
            else
            if(hash==-5565587164423639923L)
            {
                opnum = 1;
            }
            else
            {
                throw new UnmarshalException("invalid method hash");
            }
        }
        else
        {
            // With an index, the interface hash must match, so a caller built against a different
            // interface is refused.
            if(hash!=8140094823571550238L)
                throw new SkeletonMismatchException("interface hash mismatch");
        }
        // obj must be a B4DxLoginServer; any other object fails this cast before arguments are
        // read.
        B4DxLoginServer server = (B4DxLoginServer)obj;
        switch(opnum)
        {
        case 0: // login(String, String, byte[], String)
        {
            String dbAlias;
            String userId;
            byte password[];
            String permission;
            try
            {
                // Arguments are read in login's parameter order: alias, user id, encrypted
                // password bytes, permission.
                ObjectInput in = call.getInputStream();
                dbAlias = (String)in.readObject();
                userId = (String)in.readObject();
                password = (byte[])in.readObject();
                permission = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                // Runs whether or not reading succeeded, and always before the server method is
                // invoked.
                call.releaseInputStream();
            }
            // Exceptions thrown by login itself are not caught here and leave dispatch unchanged.
            ConnectionParameters parameters = server.login(dbAlias, userId, password, permission);
            try
            {
                // true marks a normal return, as opposed to an exception being sent back.
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(parameters);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 1: // validateKey(byte[])
        {
            byte digest[];
            try
            {
                ObjectInput in = call.getInputStream();
                digest = (byte[])in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            boolean valid = server.validateKey(digest);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                // The result goes out as a primitive boolean, not as an object.
                out.writeBoolean(valid);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // Any index other than 0 or 1 ends here.
        default:
            throw new UnmarshalException("invalid method number");
        }
    }

    
    public Operation[] getOperations()
    {
        try
        {
            // A copy is returned so callers cannot alter the shared table.
            return (Operation[])operations.clone();
        }
        finally{}
    }

    
    public B4DxLoginServer_Skel()
    {
    }
}
