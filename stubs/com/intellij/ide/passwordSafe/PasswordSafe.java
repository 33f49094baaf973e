// Stand-in for the IDE's password safe (not in the core jar). The IDE keeps these secrets in the
// system keychain or its encrypted store, apart from the settings files; this host keeps them in
// memory for the session.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PasswordSafe {
    private static final PasswordSafe INSTANCE = new PasswordSafe();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    public static PasswordSafe getInstance() { return INSTANCE; }

    public String getPassword(CredentialAttributes attributes) {
        return passwords.get(attributes.getServiceName());
    }

    /** A null password removes the entry. */
    public void setPassword(CredentialAttributes attributes, String password) {
        if (password == null) passwords.remove(attributes.getServiceName());
        else passwords.put(attributes.getServiceName(), password);
    }
}
