package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DataMapper;

/** A data mapper that reads through the controller it is made by. */
class PosDataMapper implements DataMapper {

  final PosPremiumDbController controller;

  PosDataMapper(PosPremiumDbController controller) {
    this.controller = controller;
  }
}
