// Stand-in for the MSA OAID SDK's identifiers (a device service, not rebuilt here).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
