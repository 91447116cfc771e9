// Stand-in for the ad SDK's Bridge (not served): only the members this app calls.
package com.bykv.vk.openvk.api.proto;

public interface Bridge {
    <T> T call(int id, ValueSet values, Class<T> resultClass);

    ValueSet values();
}
