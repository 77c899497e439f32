package gov.velvetro.eag.util.misc;

/*
 * It can be created to kill the job after waitTime (in sec)
 * To disable time bombing call stopTB
 */
public class TimeBomb extends Thread {

  private volatile boolean stop=false;
  private int waitTime=3*60; //180 by default

  public TimeBomb(int waitTimeIn) {
    super();
    waitTime=waitTimeIn;
    setDaemon(true); // a bomb still sleeping never holds the JVM open after the job ends
  }

  @Override
  public void run() {
    while (!stop) {
      if (stop) Thread.yield();
      try {
        // stopTB does not wake this sleep, so a stopped bomb leaves the loop only after the full
        // wait; being a daemon, it does not keep the JVM running meanwhile. waitTime*1000 is int
        // arithmetic.
        Thread.sleep(waitTime*1000);
        if (!stop){
          System.out.println("The job is killed by time bomb");
          System.exit(-1);
        }
      } catch (InterruptedException e) {
        // An interrupt ends the JVM with status 0 instead of -1.
        System.exit(0);
      }
    }
    Thread.yield();
  }

  public void stopTB() {
    stop=true;
  }

  /*
   * just a test
   */
  public static void main(String[] args){
    int proctime=2;
    TimeBomb tb=new TimeBomb(3*60);
    tb.start();
    try {
      System.out.println("Start processing");
      Thread.sleep(proctime*2*1000);
      System.out.println("Normal termination");
      tb.stopTB(); //stopping the time bomb
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    tb.stopTB();

  }
}
