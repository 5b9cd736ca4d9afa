package com.garneno.jdigitsign;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Platform libraries; on Linux there are none to install. */
public class InstallerTest {
	@Test
	public void linuxIsNotSupported() {
		// The expected -2 is the Linux result, so this test assumes a Linux build.
		assertEquals(-2, Installer.installLibraries());
	}
}
