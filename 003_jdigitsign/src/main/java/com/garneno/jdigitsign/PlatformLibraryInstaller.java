/*
 * Picks a native library list and platform folder from the detected operating system and
 * architecture, then installs each file through Installer; run() performs this as a
 * PrivilegedAction and returns 0 on success, -2 for an unsupported system, or -1 if any step
 * throws.
 */
package com.garneno.jdigitsign;

import java.security.PrivilegedAction;

final class PlatformLibraryInstaller implements PrivilegedAction
{
	
	private static Integer installLibraries()
	{
		String osName = System.getProperty( "os.name").toLowerCase();
		String arch = System.getProperty( "os.arch").toLowerCase();
		System.out.println( "OS=" + osName );
		System.out.println( "Arch=" + arch );
		
		try {
			
			String platform;
			String[] libs;
			
			if( osName.contains("win"))
			{
				libs = Installer.dllFiles;
				// An arch such as amd64 selects win64, while x86 falls to win32.
				if( arch.contains("64"))
					platform = "win64";
				else
					platform = "win32";
			}
			else if( osName.contains("mac") || osName.contains("darwin")){
				libs = Installer.dylibFiles;
				platform = "osx";
			}
			else
			{
				System.out.println( "Linux not supported" );
				return -2;
			}
			
			// The first failing install ends the loop and yields -1.
			for( String file: libs )
				Installer.installFile( platform + "/", file );
			
			System.out.println( "libraries installed successfully");
			return 0;
		} catch (Exception ex) {		
			ex.printStackTrace();
		}
		
		return -1;
	}

	@Override
	public final Object run() {
		return installLibraries();
	}
}
