/*
 * Wraps a millisecond count since the epoch in a Date. getUtc returns that count and toString
 * formats it.
 */
package gov.velvetro.eag.sim.crt;

import java.util.Date;

public class UniversalTime
{
    Date date;
    public UniversalTime(long utc)
    {
        this.date = new Date(utc);
    }
    
    public long getUtc()
    {
        return(date.getTime());
    }
    
    @Override
    public String toString()
    {
        return date.toString();
    }
}
