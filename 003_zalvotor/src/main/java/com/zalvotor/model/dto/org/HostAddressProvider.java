/*
 * Contract for objects that hold a host address string through a getter and a setter.
 */
package com.zalvotor.model.dto.org;

public interface HostAddressProvider {

    String getHostAddress();

    void setHostAddress(String hostAddress);
}
