/*
 * Turns a protocol name into the shared index Iop.S_PROTO, and reads that index back as a display
 * name or a header byte. The constructor writes the static field and both getters read it. Their
 * results therefore follow whichever matching name was last set. A null or unrecognised name
 * leaves the index unchanged, and an out-of-range index gives the text PROTOCOLO INVALIDO or 0x00.
 */
package protocol;

import iop.Iop;

//###############################################################################################//


public class C_Protocolo {


 //..............................................................................................//

 
  private       String[]  PROTO             = {"PIONEER","TLP-2","KNIGHT"};
  /**
   * Indexed in step with PROTO, so both arrays need the same order and length.
   */
  private       int[]     HEAD              = {0x19,0x1b,0x1b};

 
 //..............................................................................................//


  public C_Protocolo(String _p) {
    if(_p == null) return;

    // Matching ignores case and surrounding spaces, so " kn " selects 2; there is no default
    // branch.
    switch(_p.trim().toUpperCase()) {
      case "PI":
      case "PIONNER":
      case "PIONEER": Iop.S_PROTO = 0; 
                      break;

      case "TLP2":
      case "TLP-2":   Iop.S_PROTO = 1; 
                      break;

      case "K":
      case "KN":
      case "KNIGHT":  Iop.S_PROTO = 2; 
                      break;
    }
  }

 
 //..............................................................................................//

 
  public String getProtocolo() {
    if(Iop.S_PROTO < 0) return "PROTOCOLO INVALIDO";
    
    if(Iop.S_PROTO >= PROTO.length) return "PROTOCOLO INVALIDO";
   
    return PROTO[Iop.S_PROTO];
  }

  
 //..............................................................................................//

 
  public int getHeader() {
    if(Iop.S_PROTO < 0) return 0x00;
    
    if(Iop.S_PROTO >= HEAD.length) return 0x00;
   
    return HEAD[Iop.S_PROTO];
  }



//###############################################################################################//
}
