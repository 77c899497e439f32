package gov.velvetro.eag.sim.utils;

import java.net.URL;

public class JarName {

	private boolean isJar = false;
	private String urlString = null;
	
	public JarName() {
		String refClass = this.getClass().getName();
		
		// Keeps only the simple name, e.g. "JarName.class"; getResource then resolves it relative
		// to this class's package.
		refClass = refClass.substring(refClass.lastIndexOf(".")+1);
		refClass = refClass + ".class";
		
		URL thisURL = JarName.class.getResource(refClass);
		if( thisURL != null ) {
			urlString = thisURL.toExternalForm();
			if( urlString != null ) {
				String ft = urlString.substring(0, urlString.indexOf(":"));
				// Any URL scheme other than file that has a '!' separator is treated as coming from a jar.
				if( ! ft.equalsIgnoreCase("file") && urlString.indexOf("!") >= 0 )
					isJar = true;
			}
		}
	}
	
	public String getJarFile() {
		String res = null;
		if(isJar) {
			// Only valid when isJar is true. For "jar:file:/a/b.jar!/x/JarName.class" this yields
			// "/a/b.jar", the text between the second ':' and the last '!'.
			res = urlString.substring(urlString.indexOf(":", urlString.indexOf(":")+1)+1, urlString.lastIndexOf("!"));
			System.out.println(res);
		}
		return res;
	}
	
	public static void main(String[] args) {
		JarName ioc = new JarName();
		String jf = ioc.getJarFile();
		if( jf != null ) {
			System.out.println(jf);
		} else {
			System.out.println("Working from Eclipse");
		}
	}
	
}
