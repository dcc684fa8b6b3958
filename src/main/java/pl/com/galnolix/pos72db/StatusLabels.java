/*
 * Turns a subject type code and a status code into a display label. Most labels come from the
 * Messages resource bundle. Subject type 33 and subject type 1003 share the labels for statuses 0
 * to 5. Every other subject type uses a separate label set.
 */
package pl.com.galnolix.pos72db;

public class StatusLabels 
{

  /**
   * The outer switch picks the label set by subject type and the inner switch picks the label by
   * status. A status outside the handled range gives an empty string, not an exception.
   */
  public static String getStatusLabel(int aSubjectType, int aStatus)
  {
    String result = "";
    
    switch(aSubjectType)
    {
     // This set has two more statuses than type 1003, 6 and 7, and their labels are literal text
     // instead of bundle lookups.
     case 33:
     {
      switch(aStatus)
      {
        case 0: result = Messages.getBundle().getString("TLibConstans.oczekujaca"); break;
        case 1: result = Messages.getBundle().getString("TLibConstans.odrzucone"); break;
        case 2: result = Messages.getBundle().getString("TLibConstans.potwierdzone"); break;
        case 3: result = Messages.getBundle().getString("TLibConstans.w_realizacji"); break;
        case 4: result = Messages.getBundle().getString("TLibConstans.czesciowo_zrealizowane"); break;
        case 5: result = Messages.getBundle().getString("TLibConstans.zrealizowane"); break;
        case 6: result = "Przygotowane"; break;
        case 7: result = "Zrealizowane PDF Email"; break;
        default: result = "";
      }
     } break;
     
     // Type 1003 has the same six bundle labels as type 33 and nothing beyond status 5. So status
     // 6 gives "" here but a label for type 33.
     case 1003:
     {
      switch(aStatus)
      {
        case 0: result = Messages.getBundle().getString("TLibConstans.oczekujaca"); break;
        case 1: result = Messages.getBundle().getString("TLibConstans.odrzucone"); break;
        case 2: result = Messages.getBundle().getString("TLibConstans.potwierdzone"); break;
        case 3: result = Messages.getBundle().getString("TLibConstans.w_realizacji"); break;
        case 4: result = Messages.getBundle().getString("TLibConstans.czesciowo_zrealizowane"); break;
        case 5: result = Messages.getBundle().getString("TLibConstans.zrealizowane"); break;
        default: result = "";
      }          
     } break;
     
     // Any other subject type, including unknown ones, falls here and gets labels for statuses 0
     // to 6 from a different set of keys.
     default: 
     {
      switch(aStatus)
      {
        case 0: result = Messages.getBundle().getString("TLibConstans.przyjeta"); break;
        case 1: result = Messages.getBundle().getString("TLibConstans.w_rozpatrywaniu"); break;
        case 2: result = Messages.getBundle().getString("TLibConstans.u_rzeczoznawcu"); break;
        case 3: result = Messages.getBundle().getString("TLibConstans.naprawa"); break;
        case 4: result = Messages.getBundle().getString("TLibConstans.przyjecie_zwrotu"); break;
        case 5: result = Messages.getBundle().getString("TLibConstans.wymiana"); break;
        case 6: result = Messages.getBundle().getString("TLibConstans.odrzucona"); break;
        default: result = "";
      }                
     }    
    }
    return result;
  }
}
