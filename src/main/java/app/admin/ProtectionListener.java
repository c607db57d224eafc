/*
 * Callback told which ProtectionType was enabled or disabled.
 */
package app.admin;

import app.admin.ProtectionCallback.ProtectionType;

public interface ProtectionListener
{
    public void onEnabled(ProtectionType protectionType);
    
    public void onDisabled(ProtectionType protectionType);
}
