package tellavo;

/**
 * Entry point that does nothing; rendering happens through the applet.
 */
public class TellaVo {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
       
    }

}
