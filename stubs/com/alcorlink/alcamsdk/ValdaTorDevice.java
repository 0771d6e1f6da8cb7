package com.alcorlink.alcamsdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import ValdaTor.Driver.SGLog;
import ValdaTor.Stub.Reader;

/**
 * Stand-in for the Alcor camera SDK, which can't be had here: only the members the drivers call,
 * each forwarded to the Reader stand-in of its UsbDevice. Lengths arrive cast to short, so the
 * buffer's length is used.
 */
public class ValdaTorDevice {
	private final Reader m_reader;
	private boolean m_opened;

	public ValdaTorDevice(UsbDevice device, Context context, SGLog log) {
		m_reader = Reader.of(device);
	}

	public boolean openCamera(boolean streaming) {
		m_opened = true;
		return true;
	}

	public boolean isOpened() {
		return m_opened;
	}

	public void closeUSB() {
		m_opened = false;
	}

	public boolean SetSensorResetInit() {
		m_reader.reset();
		return true;
	}

	public boolean SetSensorRegister(short addr, short length, byte[] data) {
		m_reader.register(addr & 0xFF, data[0] & 0xFF);
		return true;
	}

	public boolean EEPROMRead(short addr, short length, byte[] data) {
		return m_reader.transfer(addr & 0xFFFF, data, data.length, false);
	}

	public boolean EEPROMWrite(short addr, short length, byte[] data) {
		return m_reader.transfer(addr & 0xFFFF, data, data.length, true);
	}

	public boolean ReadFrame(byte[] buffer) {
		m_reader.readFrame(buffer);
		return true;
	}

	/** data[0]: 0 a finger is on the reader, 1 none. */
	public boolean TouchStatusRead(byte[] data) {
		data[0] = (byte) (m_reader.finger() ? 0 : 1);
		return true;
	}

	public void LedOn() {
		m_reader.led(true);
	}

	public void LedOff() {
		m_reader.led(false);
	}

	public boolean SetAutoPower(byte on) {
		return true;
	}

	public boolean CaptureStartStreamMode() {
		return true;
	}

	public boolean CaptureStop() {
		return true;
	}
}
