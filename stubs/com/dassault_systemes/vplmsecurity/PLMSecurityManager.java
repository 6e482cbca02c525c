package com.dassault_systemes.vplmsecurity;

import matrix.db.Context;

/**
 * Plain stand-in for the server's security service: pushing the user agent makes it the context's
 * user, popping gives back the user the context had before.
 */
public class PLMSecurityManager {
    private static final String USER_AGENT = "User Agent";

    private final Context context;
    private String previousUser;

    public PLMSecurityManager(Context context) {
        this.context = context;
    }

    public void pushUserAgentContext() {
        previousUser = context.getUser();
        context.setUser(USER_AGENT);
    }

    public void popUserAgentContext() {
        context.setUser(previousUser);
    }
}
