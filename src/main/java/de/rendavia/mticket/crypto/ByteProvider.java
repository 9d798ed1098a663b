package de.rendavia.mticket.crypto;

/**
 * Supplies key material.
 */
public interface ByteProvider {

    byte[] toBytes();
}
