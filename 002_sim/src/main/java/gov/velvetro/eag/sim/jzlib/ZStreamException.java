/*
 * Checked I/O exception for stream errors, with or without a message.
 */
package gov.velvetro.eag.sim.jzlib;

import java.io.IOException;

public class ZStreamException extends IOException {
    private static final long serialVersionUID = 4566827625831134585L;

    public ZStreamException() {
        super();
    }

    public ZStreamException(String s) {
	super(s);
    }
}
