package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

/** Hands the work of a DelegatingDataMapper to the controller it is made for. */
class ControllerDelegate {

  final PosPremiumDbController controller;

  ControllerDelegate(PosPremiumDbController controller) {
    this.controller = controller;
  }
}
