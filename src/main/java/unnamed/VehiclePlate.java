/*
 * Holds one plate's text exactly as the record supplied it.
 */
package unnamed;

class VehiclePlate
{
   final CustomerBuffer owner;
   
   VehiclePlate(CustomerBuffer owner, String plate)
   {
      this.owner = owner;
      
      this.plate = plate;
   }
   
   String plate = "";
}
