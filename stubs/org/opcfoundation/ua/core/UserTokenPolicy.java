// Stand-in for the OPC UA stack (not served): the ways a user may identify itself.
package org.opcfoundation.ua.core;

public enum UserTokenPolicy { ANONYMOUS, SECURE_USERNAME_PASSWORD, SECURE_CERTIFICATE }
