package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

/** The one column LastUpdate: LastUpdateDateMapper under the name the POS configuration uses. */
class LastUpdateRowMapper extends LastUpdateDateMapper {
}
