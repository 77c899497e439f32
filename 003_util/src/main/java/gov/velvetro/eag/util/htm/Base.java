package gov.velvetro.eag.util.htm;

/**
 * Class for representing an HTM Base
 */

class Base {
    String name;   /* Sring name of the base   */
    int ID;        /* Base ID                  */
    int v1, v2, v3;
    /**
     * Stores the arguments as given, with no checks on any value.
     */
    public Base (String n, int id, int v1, int v2, int v3) {
        name = n;
        ID = id;
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }
}
