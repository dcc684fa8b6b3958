/*
 * Holds thirteen string lists and a PosContext reference. The constructor creates every list
 * empty, so no list field is null once an instance exists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;

class StringLists {
   LinkedList<String> list1;
   LinkedList<String> list2;
   LinkedList<String> list3;
   LinkedList<String> list4;
   LinkedList<String> list5;
   LinkedList<String> list6;
   LinkedList<String> list7;
   LinkedList<String> list8;
   LinkedList<String> list9;
   /**
    * list10 and list11 are ArrayLists, which give constant-time indexed access, while the other
    * eleven are LinkedLists.
    */
   ArrayList<String> list10;
   ArrayList<String> list11;
   LinkedList<String> list12;
   LinkedList<String> list13;
   final PosContext posContext;
   /**
    * The lists start empty regardless of the posContext passed in; the context is only stored.
    */
   StringLists(PosContext posContext) {
      this.posContext = posContext;
      this.list1 = new LinkedList<String>();
      this.list2 = new LinkedList<String>();
      this.list3 = new LinkedList<String>();
      this.list4 = new LinkedList<String>();
      this.list5 = new LinkedList<String>();
      this.list6 = new LinkedList<String>();
      this.list7 = new LinkedList<String>();
      this.list8 = new LinkedList<String>();
      this.list9 = new LinkedList<String>();
      this.list10 = new ArrayList<String>();
      this.list11 = new ArrayList<String>();
      this.list12 = new LinkedList<String>();
      this.list13 = new LinkedList<String>();
   }
}
