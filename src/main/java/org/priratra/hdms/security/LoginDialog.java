/*
 * Login prompt driven by the static login method. It looks up the remote login server in the RMI
 * registry, checks the server's public-key digest, and then re-shows the dialog until a login
 * succeeds or the user cancels or closes it. The password is sent encrypted with the public key,
 * and the connection parameters that come back open the default DbConnector and set the current
 * user name.
 */
package org.priratra.hdms.security;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.priratra.hdms.util.ConfigUtil;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.ConnectionParameters;
import org.priratra.hdms.util.db.DbConnector;

/**
 * Asks for a user name and password and logs in through the login server named in
 * conf/b4exchanger.properties. On success the default DbConnector is open and the user is
 * the current user; on Cancel no connector is made.
 */
public class LoginDialog extends JDialog implements ActionListener
{
    /**
     * The user name defaults from the configuration and the database alias to b4dxcentral; both
     * are trimmed before use.
     */
    private JTextField _userField = new JTextField(ConfigUtil.getDbUser(), 16);
    private JPasswordField _passField = new JPasswordField(16);
    private JTextField _dbField = new JTextField("b4dxcentral", 16);
    private JButton _okButton = new JButton("OK");
    /**
     * Set by actionPerformed and reset before each showing, so closing the window counts as
     * Cancel.
     */
    private boolean _ok = false;

    private LoginDialog(Frame owner)
    {
        super(owner, "Login", true);
        JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("User name:"));
        fields.add(_userField);
        fields.add(new JLabel("Password:"));
        fields.add(_passField);
        fields.add(new JLabel("Database:"));
        fields.add(_dbField);
        JButton cancel = new JButton("Cancel");
        JPanel buttons = new JPanel();
        buttons.add(_okButton);
        buttons.add(cancel);
        _okButton.addActionListener(this);
        cancel.addActionListener(this);
        getRootPane().setDefaultButton(_okButton);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Both buttons hide the dialog, which returns control to setVisible in login; only the OK
        // button marks success.
        _ok = (e.getSource() == _okButton);
        setVisible(false);
    }

    /**
     * Shows the dialog until the login succeeds or the user cancels.
     */
    public static void login(Frame owner, String permission) throws Exception
    {
        // Registry host, port and service name come from ConfigUtil; 1099 is the standard RMI
        // registry port.
        LoginServer server = (LoginServer)LocateRegistry.getRegistry(ConfigUtil.getLoginServerName(),
                ConfigUtil.getLoginPort(1099)).lookup(ConfigUtil.getLoginServiceName());
        Crypto crypto = new Crypto();
        crypto.init();
        // The key is checked before any password is sent, so a server that fails the check never
        // receives one.
        if (!server.validateKey(crypto.getPublicKeyDigest()))
            throw new SecurityException("The login server is not trusted: its public key differs from b4dxpk.pub.");

        LoginDialog dlg = new LoginDialog(owner);
        try
        {
        while (true)
        {
            dlg._ok = false;
            dlg.setVisible(true);
            // Cancel or closing the dialog returns without creating a connector.
            if (!dlg._ok)
                return;
            String user = dlg._userField.getText().trim();
            try
            {
                // Only RemoteException is caught here: a failed login re-shows the dialog with the
                // fields as typed. Other exceptions leave login, and the finally block disposes
                // the dialog.
                ConnectionParameters cp = server.login(dlg._dbField.getText().trim(), user,
                        crypto.encryptWithPublicKey(new String(dlg._passField.getPassword())), permission);
                // The connector and the current user are set only after the server accepts the
                // login.
                DbConnector.getInstance(cp);
                UserNames.getInstance(user);
                dlg.dispose();
                return;
            }
            catch (RemoteException re)
            {
                // the server's own message arrives as the detail of the ServerException
                Throwable t = (re.detail != null) ? re.detail : re;
                JOptionPane.showMessageDialog(dlg, t.getMessage(), "Login failed", JOptionPane.ERROR_MESSAGE);
            }
        }
        }
        finally
        {
            dlg.dispose();
        }
    }
}
