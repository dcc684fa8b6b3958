package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DataMapper;

/** A data mapper that works through a ControllerDelegate. */
class DelegatingDataMapper implements DataMapper {

  final ControllerDelegate delegate;

  DelegatingDataMapper(ControllerDelegate delegate) {
    this.delegate = delegate;
  }
}
