package gov.velvetro.eag.util.cvsKeyword;

import java.util.logging.Logger;

public class CVSKeywordDemo {

    public static void main(String[] args) {

        Logger logger = Logger.getLogger("gov.velvetro.eag");

        // The version text is a fixed literal, logged at INFO through the "gov.velvetro.eag" logger.
        logger.info("Running eag.gov.fnal.util version " +
        		" " + "(CVSKeywordDemo.java,v 1.2 2007/12/28 21:04:29 devuser Exp)");

    }

}
