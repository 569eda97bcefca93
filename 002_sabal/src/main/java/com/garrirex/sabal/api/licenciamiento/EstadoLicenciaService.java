package com.garrirex.sabal.api.licenciamiento;

import com.garrirex.sabal.api.seguridad.AuditoriaService;
import com.garrirex.sabal.licensing.CifradoLicencia;
import com.garrirex.sabal.licensing.ClaveInstalacion;
import com.garrirex.sabal.licensing.CodigoDeBaja;
import com.garrirex.sabal.licensing.HuellaDispositivo;
import com.garrirex.sabal.licensing.LicenciaFirmada;
import com.garrirex.sabal.licensing.LicenciaJson;
import com.garrirex.sabal.licensing.ValidadorDeLicencia;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Servicio de licenciamiento. Lee la licencia cifrada del disco, la descifra con el GUID de instalación,
 * la valida y persiste el resultado en la tabla estado_licencia.
 *
 * La ventana de gracia dura 15 días (fijada en código) y se cuenta desde "problema_desde", que queda
 * congelada al registrarse el primer problema y no se reinicia con cada validación. Pasada la ventana,
 * el estado queda en solo lectura. Si la licencia vuelve a ser válida, problema_desde se limpia.
 * También se detecta el retroceso del reloj comparando con fecha_maxima_vista.
 */
public final class EstadoLicenciaService {

  // Ventana de gracia fijada en código.
  private static final int DIAS_GRACIA = 15;

  /** Resultado de la revisión del estado de la licencia. */
  public record EstadoLicencia(
      boolean valida,
      boolean enGracia,
      boolean soloLectura,
      String motivo,
      long diasDeGraciaRestantes,
      LicenciaFirmada licencia,
      boolean retrocesoDeRelojDetectado
  ) {}

  private static final String CLAVE_PUBLICA_DE_EJEMPLO = "AHO8ptR57VI0BoPbM52LVOhZT9ReBOEFuv0M6YuJ4jg=";

  private final DataSource dataSource;
  private final Path directorioDatos;
  private final ValidadorDeLicencia validador;
  private final AuditoriaService auditoriaService;

  public EstadoLicenciaService(DataSource dataSource, Path archivoBaseDeDatos) {
    this(dataSource, archivoBaseDeDatos, CLAVE_PUBLICA_DE_EJEMPLO);
  }

  public EstadoLicenciaService(DataSource dataSource, Path archivoBaseDeDatos, String clavePublicaBase64) {
    this.dataSource = dataSource;
    // The license, GUID and key files live in the same directory as the database file.
    this.directorioDatos = archivoBaseDeDatos.getParent();
    this.validador = new ValidadorDeLicencia(clavePublicaBase64);
    this.auditoriaService = new AuditoriaService(dataSource);
  }

  private Path archivoLicencia() { return directorioDatos.resolve("licencia.lic"); }
  private Path archivoGuidInstalacion() { return directorioDatos.resolve("instalacion.id"); }
  private Path archivoClaveInstalacion() { return directorioDatos.resolve("instalacion.clave"); }

  /** Huella serializada de este equipo. */
  public String huellaDeEsteEquipo() {
    return HuellaDispositivo.serializar(HuellaDispositivo.capturar(archivoGuidInstalacion()));
  }

  /**
   * Instala una licencia cifrada. Guarda el texto CIFRADO en licencia.lic, NO el JSON crudo.
   * Verifica que se pueda descifrar con el GUID de instalación de este equipo antes de aceptarla.
   */
  public void instalarLicencia(String contenidoLic) {
    try {
      String guid = HuellaDispositivo.guidDeInstalacionCrudo(archivoGuidInstalacion());
      // Decryption happens before writing, so a license encrypted for another GUID fails here and
      // leaves the existing file untouched.
      String contenidoPlano = CifradoLicencia.descifrar(contenidoLic, guid);
      // Verificar que el JSON interno es una LicenciaFirmada válida antes de guardar.
      LicenciaJson.parsear(contenidoPlano);
      Files.createDirectories(directorioDatos);
      // The ciphertext only opens with this machine's installation GUID. A file copied to another
      // machine is read as having no license.
      Files.writeString(archivoLicencia(), contenidoLic); // guardamos el cifrado, NO el JSON crudo
    } catch (IOException e) {
      throw new RuntimeException("No se pudo guardar la licencia: " + e.getMessage(), e);
    }
  }

  /**
   * Revisa el estado actual y actualiza estado_licencia.
   */
  public EstadoLicencia estadoActual(String nombreEntidad) {
    // Primero, detectar retroceso de reloj de manera independiente.
    boolean retroceso = verificarRetrocesoDeReloj();

    Optional<LicenciaFirmada> licencia = leerLicencia();
    List<String> huellaActual = HuellaDispositivo.capturar(archivoGuidInstalacion());
    String huellaActualSerializada = HuellaDispositivo.serializar(huellaActual);

    // Cargar huella conocida ANTES de validar, para pasarla al validador.
    String huellaConocida = leerHuellaConocida();
    LocalDate hoy = LocalDate.now();
    ValidadorDeLicencia.Veredicto veredicto = licencia.isEmpty()
        ? null
        : validador.validar(licencia.get(), nombreEntidad, huellaActual, hoy, huellaConocida);

    boolean valida = veredicto == ValidadorDeLicencia.Veredicto.VALIDA;
    // This is the value stored in ultimo_veredicto. It is either the enum name or "sin_licencia"
    // when there is no readable license.
    String clave = veredicto == null ? "sin_licencia" : veredicto.name();

    if (valida) {
      // Licencia válida: limpiar problema_desde y actualizar huella conocida si cambió.
      limpiarProblemaDesde();
      // When no fingerprint is stored yet, the license's own fingerprint is the reference. The
      // column is written only when the current fingerprint differs from that reference, which
      // avoids an UPDATE on every call.
      String huellaBaseUsada = (huellaConocida == null || huellaConocida.isBlank())
          ? licencia.get().fingerprint()
          : huellaConocida;
      if (!huellaActualSerializada.equals(huellaBaseUsada)) {
        actualizarHuellaConocida(huellaActualSerializada);
      }
      return new EstadoLicencia(true, false, false, null, 0, licencia.get(), retroceso);
    }

    // Licencia inválida o ausente: registrar el problema para que el contador empiece a correr.
    // problema_desde se mantiene congelado si ya existía.
    LocalDate problemaDesde = registrarOMantenerProblema(clave);
    long diasEnProblema = ChronoUnit.DAYS.between(problemaDesde, hoy);
    // The comparison is inclusive, so grace covers day 15 as well. With a problem registered on
    // day 1, on day 16 the difference is 15, so the state is still in grace with 0 days left, and
    // read-only starts on day 17.
    boolean enGracia = diasEnProblema <= DIAS_GRACIA;
    // The remaining days never go below 0. Example: after 20 days in a problem state, the value is
    // max(0, 15 - 20) = 0.
    return new EstadoLicencia(false, enGracia, !enGracia, clave,
        Math.max(0, DIAS_GRACIA - diasEnProblema), licencia.orElse(null), retroceso);
  }

  /**
   * Genera un código de baja firmado para dar de baja este equipo.
   * El código incluye el identificador de instalación, el id de licencia, la entidad y la fecha.
   */
  public String generarCodigoDeBaja() {
    // Without a readable license, this fails before reading the key or writing to the audit log.
    LicenciaFirmada licencia = leerLicencia()
        .orElseThrow(() -> new IllegalStateException("No hay una licencia instalada para dar de baja."));
    // The code is signed with this installation's private key, read from instalacion.clave.
    String clavePrivada = ClaveInstalacion.clavePrivadaBase64(archivoClaveInstalacion());
    CodigoDeBaja codigo = CodigoDeBaja.generar(licencia.instalacionId(), licencia.licenciaId(),
        licencia.entidadNombre(), LocalDate.now(), clavePrivada);
    // La auditoría se registra a nombre de "sistema".
    auditoriaService.registrar("sistema", "sistema", nombreDeEsteEquipo(), "127.0.0.1",
        "licencia", "modificar", "estado_licencia");
    return codigo.aJson();
  }

  private Optional<LicenciaFirmada> leerLicencia() {
    try {
      if (!Files.exists(archivoLicencia())) return Optional.empty();
      String guid = HuellaDispositivo.guidDeInstalacionCrudo(archivoGuidInstalacion());
      String contenidoPlano = CifradoLicencia.descifrar(Files.readString(archivoLicencia()), guid);
      return Optional.of(LicenciaJson.parsear(contenidoPlano));
    } catch (IOException | RuntimeException e) {
      // El archivo no se puede leer, el cifrado no se puede abrir (alterado o de otro equipo), o el JSON está corrupto.
      return Optional.empty();
    }
  }

  /** Registra el inicio del problema (la ventana de gracia empieza de cero) SOLO si no estaba ya en curso. */
  private LocalDate registrarOMantenerProblema(String veredicto) {
    try (Connection conn = dataSource.getConnection()) {
      String actual;
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT problema_desde FROM estado_licencia WHERE id = 1");
          ResultSet rs = ps.executeQuery()) {
        // This assumes the row with id 1 exists. If it does not, getString fails with
        // SQLException, which is wrapped in RuntimeException.
        rs.next();
        actual = rs.getString(1);
      }
      LocalDate hoy = LocalDate.now();
      // When a date is already stored, it is parsed and returned as is. Because of the COALESCE
      // below, that stored value is also the one kept, so the returned date always matches the
      // column.
      LocalDate problemaDesde = actual != null ? LocalDate.parse(actual) : hoy;
      // COALESCE mantiene el valor original si ya existía, y lo fija a hoy solo si estaba vacío.
      try (PreparedStatement ps = conn.prepareStatement(
          "UPDATE estado_licencia SET problema_desde = COALESCE(problema_desde, ?), ultimo_veredicto = ? WHERE id = 1")) {
        ps.setString(1, problemaDesde.toString());
        ps.setString(2, veredicto);
        ps.executeUpdate();
      }
      return problemaDesde;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void limpiarProblemaDesde() {
    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(
            "UPDATE estado_licencia SET problema_desde = NULL, ultimo_veredicto = 'VALIDA' WHERE id = 1")) {
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  // -----------------------------------------------------------------------
  // Retroceso de reloj
  // -----------------------------------------------------------------------

  /**
   * Compara la fecha de hoy con la máxima vista registrada en BD. Si hoy < fecha_maxima_vista, hubo
   * retroceso. Se registra la alerta pero NO se hace nada destructivo.
   * Devuelve true si se detectó un retroceso.
   */
  private boolean verificarRetrocesoDeReloj() {
    try (Connection conn = dataSource.getConnection()) {
      String maximaVistaStr;
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT fecha_maxima_vista FROM estado_licencia WHERE id = 1");
          ResultSet rs = ps.executeQuery()) {
        rs.next();
        maximaVistaStr = rs.getString(1);
      }
      // fecha_maxima_vista must hold an ISO date such as 2024-03-05. A NULL or malformed value
      // makes parse throw, and estadoActual fails before validating.
      LocalDate maximaVista = LocalDate.parse(maximaVistaStr);
      LocalDate hoy = LocalDate.now();

      // fecha_maxima_vista only moves forward. Moving forward again also resets
      // retroceso_detectado to 0.
      if (hoy.isAfter(maximaVista)) {
        // Hoy es mayor: actualizamos la máxima vista (solo avanza, nunca retrocede).
        try (PreparedStatement ps = conn.prepareStatement(
            "UPDATE estado_licencia SET fecha_maxima_vista = ?, retroceso_detectado = FALSE WHERE id = 1")) {
          ps.setString(1, hoy.toString());
          ps.executeUpdate();
        }
        return false;
      } else if (hoy.isBefore(maximaVista)) {
        // RETROCESO: registramos la alerta.
        try (PreparedStatement ps = conn.prepareStatement(
            "UPDATE estado_licencia SET retroceso_detectado = TRUE, retroceso_detectado_en = ? WHERE id = 1")) {
          ps.setString(1, hoy.toString());
          ps.executeUpdate();
        }
        auditoriaService.registrar("sistema", "sistema", nombreDeEsteEquipo(), "127.0.0.1",
            "licencia", "modificar", "estado_licencia");
        return true;
      }
      // Mismo día: fecha_maxima_vista es igual a hoy, no hay nada que hacer.
      return false;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  // -----------------------------------------------------------------------
  // Huella conocida: lectura y actualización en BD
  // -----------------------------------------------------------------------

  private String leerHuellaConocida() {
    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(
            "SELECT huella_conocida FROM estado_licencia WHERE id = 1");
        ResultSet rs = ps.executeQuery()) {
      // Returns NULL when no known fingerprint has been stored yet.
      rs.next();
      return rs.getString(1);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void actualizarHuellaConocida(String huellaSerializada) {
    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(
            "UPDATE estado_licencia SET huella_conocida = ? WHERE id = 1")) {
      ps.setString(1, huellaSerializada);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A host name failure does not stop the audit; "desconocido" is recorded instead.
   */
  private String nombreDeEsteEquipo() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      return "desconocido";
    }
  }
}
