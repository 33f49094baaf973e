// Stand-in for the IDE's CredentialAttributes (not in the core jar): names an entry of the
// password safe.
package com.intellij.credentialStore;

public final class CredentialAttributes {
    private final String serviceName;

    public CredentialAttributes(String serviceName) { this.serviceName = serviceName; }

    public String getServiceName() { return serviceName; }
}
