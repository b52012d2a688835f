// Stand-in for Firebase's instance-id result: carries the registration token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
