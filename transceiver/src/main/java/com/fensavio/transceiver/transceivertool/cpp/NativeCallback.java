package com.fensavio.transceiver.transceivertool.cpp;

/**
 * Named only by NativeManager.addPing's signature.
 */
public interface NativeCallback {
}
