-- Esquema de la base local (SQLite). Convenciones: ids de texto (UUID v7); importes y cantidades
-- NUMERIC (se escriben como texto decimal y se suman con CAST AS REAL); fechas e instantes en
-- texto ISO-8601; indicadores INTEGER 0/1.

-- Seguridad ---------------------------------------------------------------------------------

CREATE TABLE usuarios (
    id                    TEXT PRIMARY KEY,
    nombre_usuario        TEXT NOT NULL UNIQUE,
    nombre_completo       TEXT,
    hash_contrasena       TEXT NOT NULL,
    requiere_cambio_clave INTEGER NOT NULL DEFAULT 0,
    activo                INTEGER NOT NULL DEFAULT 1,
    intentos_fallidos     INTEGER NOT NULL DEFAULT 0,
    bloqueado_hasta       TEXT,
    totp_secret_cifrado   TEXT,
    totp_habilitado       INTEGER NOT NULL DEFAULT 0,
    creado_en             TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE usuario_roles (
    usuario_id TEXT NOT NULL REFERENCES usuarios (id),
    entidad_id TEXT NOT NULL REFERENCES entidades (id),
    rol        TEXT NOT NULL,
    PRIMARY KEY (usuario_id, entidad_id, rol)
);

CREATE TABLE sesiones (
    token      TEXT PRIMARY KEY,
    usuario_id TEXT NOT NULL REFERENCES usuarios (id),
    creada_en  TEXT NOT NULL,
    expira_en  TEXT NOT NULL,
    maquina    TEXT,
    ip         TEXT
);

CREATE TABLE sesiones_pendientes_totp (
    token      TEXT PRIMARY KEY,
    usuario_id TEXT NOT NULL REFERENCES usuarios (id),
    maquina    TEXT,
    ip         TEXT,
    expira_en  TEXT NOT NULL
);

CREATE TABLE usuario_totp_codigos_respaldo (
    id          TEXT PRIMARY KEY,
    usuario_id  TEXT NOT NULL REFERENCES usuarios (id),
    codigo_hash TEXT NOT NULL,
    usado       INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE auditoria (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    fecha          TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
    usuario_id     TEXT,
    usuario_nombre TEXT,
    maquina        TEXT,
    ip             TEXT,
    modulo         TEXT,
    accion         TEXT,
    tabla          TEXT
);

CREATE TABLE estado_licencia (
    id                     INTEGER PRIMARY KEY CHECK (id = 1),
    fecha_maxima_vista     TEXT NOT NULL,
    problema_desde         TEXT,
    ultimo_veredicto       TEXT,
    huella_conocida        TEXT,
    retroceso_detectado    INTEGER NOT NULL DEFAULT 0,
    retroceso_detectado_en TEXT
);

CREATE TABLE configuracion_respaldo (
    id                INTEGER PRIMARY KEY CHECK (id = 1),
    habilitado        INTEGER NOT NULL,
    retencion_dias    INTEGER NOT NULL,
    respaldos_minimos INTEGER NOT NULL
);

-- Entidades, ejercicios y clasificador ------------------------------------------------------

CREATE TABLE entidades (
    id                           TEXT PRIMARY KEY,
    nombre                       TEXT NOT NULL,
    nit                          TEXT,
    reeup                        TEXT,
    tipo_entidad                 TEXT NOT NULL,
    cnae_principal               TEXT,
    provincia_codigo             TEXT,
    municipio_codigo             TEXT,
    onat_oficina                 TEXT,
    moneda_base                  TEXT NOT NULL DEFAULT 'CUP',
    regimen_contable             TEXT NOT NULL DEFAULT 'ncif_completo',
    perfil_negocio               TEXT,
    activa                       INTEGER NOT NULL DEFAULT 1,
    dualidad_monetaria_eliminada INTEGER NOT NULL DEFAULT 0,
    usar_moneda_alternativa      INTEGER NOT NULL DEFAULT 0,
    cuenta_bancaria_fiscal_id    TEXT,
    creado_en                    TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
    modificado_en                TEXT,
    modificado_por               TEXT
);

CREATE TABLE ejercicios (
    id                               TEXT PRIMARY KEY,
    entidad_id                       TEXT NOT NULL REFERENCES entidades (id),
    anio                             INTEGER NOT NULL,
    fecha_inicio                     TEXT NOT NULL,
    fecha_fin                        TEXT NOT NULL,
    estado                           TEXT NOT NULL DEFAULT 'abierto',
    integridad_comprometida          INTEGER NOT NULL DEFAULT 0,
    integridad_comprometida_desde    TEXT,
    integridad_comprometida_detalle  TEXT,
    UNIQUE (entidad_id, anio)
);

CREATE TABLE periodos (
    id                TEXT PRIMARY KEY,
    ejercicio_id      TEXT NOT NULL REFERENCES ejercicios (id),
    mes               INTEGER NOT NULL,
    estado            TEXT NOT NULL DEFAULT 'abierto',
    fecha_cierre      TEXT,
    cerrado_por       TEXT,
    motivo_reapertura TEXT,
    reabierto_en      TEXT,
    reabierto_por     TEXT,
    UNIQUE (ejercicio_id, mes)
);

CREATE TABLE cuentas (
    id                             TEXT PRIMARY KEY,
    entidad_id                     TEXT NOT NULL REFERENCES entidades (id),
    codigo                         TEXT NOT NULL,
    nombre                         TEXT NOT NULL,
    naturaleza                     TEXT,
    grupo                          TEXT,
    clase                          TEXT,
    rango_desde                    TEXT,
    rango_hasta                    TEXT,
    requiere_subcuenta_obligatoria INTEGER NOT NULL DEFAULT 0,
    permite_movimiento             INTEGER NOT NULL DEFAULT 1,
    requiere_analisis_por          TEXT NOT NULL DEFAULT '[]',
    activa                         INTEGER NOT NULL DEFAULT 1,
    origen                         TEXT,
    resolucion_origen              TEXT,
    uso_y_contenido                TEXT,
    UNIQUE (entidad_id, codigo)
);

CREATE TABLE subcuentas (
    id          TEXT PRIMARY KEY,
    cuenta_id   TEXT NOT NULL REFERENCES cuentas (id),
    codigo      TEXT NOT NULL,
    nombre      TEXT NOT NULL,
    obligatoria INTEGER NOT NULL DEFAULT 0,
    UNIQUE (cuenta_id, codigo)
);

CREATE TABLE unidades_medida (
    codigo TEXT PRIMARY KEY,
    nombre TEXT NOT NULL
);

CREATE TABLE series_documento (
    id                    TEXT PRIMARY KEY,
    entidad_id            TEXT NOT NULL REFERENCES entidades (id),
    tipo_documento        TEXT NOT NULL,
    serie                 TEXT NOT NULL,
    siguiente_consecutivo INTEGER NOT NULL DEFAULT 1,
    UNIQUE (entidad_id, tipo_documento, serie)
);

CREATE TABLE modulos_activos (
    entidad_id   TEXT NOT NULL REFERENCES entidades (id),
    modulo       TEXT NOT NULL,
    activo       INTEGER NOT NULL DEFAULT 1,
    activado_en  TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
    activado_por TEXT,
    PRIMARY KEY (entidad_id, modulo)
);

CREATE TABLE asistente_instalacion (
    entidad_id        TEXT PRIMARY KEY REFERENCES entidades (id),
    paso_actual       INTEGER NOT NULL DEFAULT 1,
    pasos_completados TEXT NOT NULL DEFAULT '',
    pasos_saltados    TEXT NOT NULL DEFAULT '',
    completado        INTEGER NOT NULL DEFAULT 0,
    actualizado_en    TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE estado_subsistema (
    entidad_id          TEXT NOT NULL REFERENCES entidades (id),
    modulo              TEXT NOT NULL,
    estado              TEXT NOT NULL,
    fecha_procesamiento TEXT,
    iniciado_en         TEXT,
    iniciado_por        TEXT,
    PRIMARY KEY (entidad_id, modulo)
);

CREATE TABLE plantillas_reporte (
    id              TEXT PRIMARY KEY,
    nombre          TEXT NOT NULL,
    tipo_reporte    TEXT NOT NULL,
    parametros_json TEXT NOT NULL DEFAULT '{}',
    creado_por      TEXT,
    creado_en       TEXT NOT NULL
);

-- Contabilidad ------------------------------------------------------------------------------

CREATE TABLE comprobantes (
    id                         TEXT PRIMARY KEY,
    entidad_id                 TEXT NOT NULL REFERENCES entidades (id),
    ejercicio_id               TEXT NOT NULL REFERENCES ejercicios (id),
    periodo_id                 TEXT REFERENCES periodos (id),
    numero                     INTEGER,
    serie                      TEXT,
    fecha                      TEXT NOT NULL,
    tipo                       TEXT,
    concepto                   TEXT,
    origen_modulo              TEXT,
    estado                     TEXT NOT NULL DEFAULT 'borrador',
    comprobante_rectificado_id TEXT,
    asentado_en                TEXT,
    asentado_por               TEXT,
    hash_cadena                TEXT
);
CREATE INDEX comprobantes_entidad_ejercicio ON comprobantes (entidad_id, ejercicio_id);

CREATE TABLE asientos (
    id                  TEXT PRIMARY KEY,
    comprobante_id      TEXT NOT NULL REFERENCES comprobantes (id),
    linea               INTEGER NOT NULL,
    cuenta_id           TEXT NOT NULL REFERENCES cuentas (id),
    subcuenta_id        TEXT,
    analisis_tipo       TEXT,
    analisis_id         TEXT,
    debito              NUMERIC NOT NULL DEFAULT 0,
    credito             NUMERIC NOT NULL DEFAULT 0,
    importe_moneda_base NUMERIC
);
CREATE INDEX asientos_comprobante ON asientos (comprobante_id);
CREATE INDEX asientos_cuenta ON asientos (cuenta_id);

CREATE TABLE comprobante_adjuntos (
    id               TEXT PRIMARY KEY,
    comprobante_id   TEXT NOT NULL REFERENCES comprobantes (id),
    nombre_archivo   TEXT NOT NULL,
    tipo_contenido   TEXT,
    contenido_base64 TEXT NOT NULL,
    subido_en        TEXT NOT NULL,
    subido_por       TEXT
);

CREATE TABLE patrones_asiento (
    id                TEXT PRIMARY KEY,
    entidad_id        TEXT NOT NULL REFERENCES entidades (id),
    codigo            TEXT NOT NULL,
    nombre            TEXT NOT NULL,
    cuenta_debito_id  TEXT NOT NULL,
    cuenta_credito_id TEXT NOT NULL,
    monto             NUMERIC NOT NULL,
    recurrente        INTEGER NOT NULL DEFAULT 0,
    frecuencia        TEXT,
    dia_generacion    INTEGER,
    activo            INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE patron_generaciones (
    id             TEXT PRIMARY KEY,
    patron_id      TEXT NOT NULL REFERENCES patrones_asiento (id),
    ejercicio_id   TEXT NOT NULL,
    periodo_id     TEXT NOT NULL,
    comprobante_id TEXT NOT NULL
);

CREATE TABLE socios (
    id                       TEXT PRIMARY KEY,
    entidad_id               TEXT NOT NULL REFERENCES entidades (id),
    nombre                   TEXT NOT NULL,
    nit                      TEXT,
    porcentaje_participacion NUMERIC NOT NULL,
    activo                   INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE distribuciones_utilidad (
    id             TEXT PRIMARY KEY,
    entidad_id     TEXT NOT NULL REFERENCES entidades (id),
    ejercicio_id   TEXT NOT NULL,
    fecha          TEXT NOT NULL,
    monto_total    NUMERIC NOT NULL,
    comprobante_id TEXT,
    decidido_por   TEXT
);

CREATE TABLE distribuciones_utilidad_lineas (
    id              TEXT PRIMARY KEY,
    distribucion_id TEXT NOT NULL REFERENCES distribuciones_utilidad (id),
    socio_id        TEXT NOT NULL,
    monto           NUMERIC NOT NULL
);

CREATE TABLE reportes_migracion (
    id                     TEXT PRIMARY KEY,
    entidad_id             TEXT NOT NULL REFERENCES entidades (id),
    tipo                   TEXT NOT NULL,
    ejecutado_en           TEXT NOT NULL,
    ejecutado_por          TEXT,
    filas_procesadas       INTEGER NOT NULL DEFAULT 0,
    cuentas_automaticas    INTEGER NOT NULL DEFAULT 0,
    cuentas_manuales       INTEGER NOT NULL DEFAULT 0,
    cuadro_a_la_primera    INTEGER NOT NULL DEFAULT 0,
    comprobante_id         TEXT,
    detalle_pendientes_json TEXT
);

CREATE TABLE talones (
    id            TEXT PRIMARY KEY,
    entidad_id    TEXT NOT NULL REFERENCES entidades (id),
    numero        TEXT NOT NULL,
    titulo        TEXT,
    clasificacion TEXT,
    creado_en     TEXT NOT NULL
);

CREATE TABLE talon_filas (
    id          TEXT PRIMARY KEY,
    talon_id    TEXT NOT NULL REFERENCES talones (id),
    codigo_fila TEXT NOT NULL,
    orden       INTEGER NOT NULL,
    etiqueta    TEXT,
    tipo        TEXT NOT NULL,
    cuentas     TEXT,
    formula     TEXT,
    signo       INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE talon_proformas (
    id           TEXT PRIMARY KEY,
    talon_id     TEXT NOT NULL REFERENCES talones (id),
    ejercicio_id TEXT NOT NULL,
    calculado_en TEXT NOT NULL
);

CREATE TABLE talon_proforma_lineas (
    id          TEXT PRIMARY KEY,
    proforma_id TEXT NOT NULL REFERENCES talon_proformas (id),
    codigo_fila TEXT NOT NULL,
    orden       INTEGER NOT NULL,
    etiqueta    TEXT,
    valor       TEXT
);

-- Finanzas ----------------------------------------------------------------------------------

CREATE TABLE cajas (
    id         TEXT PRIMARY KEY,
    entidad_id TEXT NOT NULL REFERENCES entidades (id),
    codigo     TEXT NOT NULL,
    nombre     TEXT NOT NULL,
    cuenta_id  TEXT NOT NULL,
    activa     INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE arqueos_caja (
    id                        TEXT PRIMARY KEY,
    caja_id                   TEXT NOT NULL REFERENCES cajas (id),
    fecha                     TEXT NOT NULL,
    saldo_esperado            NUMERIC NOT NULL,
    saldo_contado             NUMERIC NOT NULL,
    diferencia                NUMERIC NOT NULL,
    comprobante_diferencia_id TEXT,
    arqueado_por              TEXT
);

CREATE TABLE cuentas_bancarias (
    id                    TEXT PRIMARY KEY,
    entidad_id            TEXT NOT NULL REFERENCES entidades (id),
    banco_codigo          TEXT,
    numero_cuenta         TEXT NOT NULL,
    moneda                TEXT NOT NULL DEFAULT 'CUP',
    es_fiscal             INTEGER NOT NULL DEFAULT 0,
    cuenta_id             TEXT,
    saldo_moneda_original NUMERIC NOT NULL DEFAULT 0,
    activa                INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE movimientos_bancarios (
    id                 TEXT PRIMARY KEY,
    cuenta_bancaria_id TEXT NOT NULL REFERENCES cuentas_bancarias (id),
    fecha              TEXT NOT NULL,
    descripcion        TEXT,
    monto              NUMERIC NOT NULL,
    origen             TEXT NOT NULL,
    conciliado         INTEGER NOT NULL DEFAULT 0,
    comprobante_id     TEXT
);

CREATE TABLE cobros (
    id                 TEXT PRIMARY KEY,
    entidad_id         TEXT NOT NULL REFERENCES entidades (id),
    factura_id         TEXT NOT NULL,
    fecha              TEXT NOT NULL,
    monto              NUMERIC NOT NULL,
    medio              TEXT NOT NULL,
    caja_id            TEXT,
    cuenta_bancaria_id TEXT,
    comprobante_id     TEXT
);

CREATE TABLE pagos (
    id                 TEXT PRIMARY KEY,
    entidad_id         TEXT NOT NULL REFERENCES entidades (id),
    factura_compra_id  TEXT NOT NULL,
    fecha              TEXT NOT NULL,
    monto              NUMERIC NOT NULL,
    medio              TEXT NOT NULL,
    caja_id            TEXT,
    cuenta_bancaria_id TEXT,
    comprobante_id     TEXT
);

CREATE TABLE creditos_bancarios (
    id                              TEXT PRIMARY KEY,
    entidad_id                      TEXT NOT NULL REFERENCES entidades (id),
    tipo                            TEXT NOT NULL,
    contraparte                     TEXT,
    moneda                          TEXT,
    monto                           NUMERIC NOT NULL,
    tasa_anual                      NUMERIC,
    plazo_meses                     INTEGER,
    fecha_otorgamiento              TEXT NOT NULL,
    cuenta_principal_id             TEXT,
    estado                          TEXT NOT NULL DEFAULT 'vigente',
    saldo_reclasificado_corto_plazo NUMERIC NOT NULL DEFAULT 0
);

CREATE TABLE cuotas_credito (
    id                TEXT PRIMARY KEY,
    credito_id        TEXT NOT NULL REFERENCES creditos_bancarios (id),
    numero            INTEGER NOT NULL,
    fecha_vencimiento TEXT NOT NULL,
    capital           NUMERIC NOT NULL,
    interes           NUMERIC NOT NULL,
    devengada         INTEGER NOT NULL DEFAULT 0,
    comprobante_id    TEXT
);

CREATE TABLE garantias_credito (
    id          TEXT PRIMARY KEY,
    credito_id  TEXT NOT NULL REFERENCES creditos_bancarios (id),
    tipo        TEXT,
    descripcion TEXT,
    monto       NUMERIC,
    fecha       TEXT
);

-- Facturación, compras e inventario -------------------------------------------------------

CREATE TABLE clientes (
    id                  TEXT PRIMARY KEY,
    entidad_id          TEXT NOT NULL REFERENCES entidades (id),
    nombre              TEXT NOT NULL,
    nit                 TEXT,
    es_persona_juridica INTEGER DEFAULT 0,
    activo              INTEGER DEFAULT 1
);

CREATE TABLE configuracion_facturacion (
    entidad_id                    TEXT PRIMARY KEY REFERENCES entidades (id),
    cuenta_ingreso_bienes_id      TEXT,
    cuenta_ingreso_servicios_id   TEXT,
    cuenta_costo_bienes_id        TEXT,
    cuenta_resultado_cambiario_id TEXT
);

CREATE TABLE facturas (
    id              TEXT PRIMARY KEY,
    entidad_id      TEXT NOT NULL REFERENCES entidades (id),
    cliente_id      TEXT,
    numero          INTEGER,
    serie           TEXT,
    fecha           TEXT NOT NULL,
    estado          TEXT NOT NULL,
    comprobante_id  TEXT,
    moneda          TEXT,
    tasa_cambio     NUMERIC,
    impuesto_total  NUMERIC,
    nota_credito_de TEXT,
    nota_debito_de  TEXT
);

CREATE TABLE lineas_factura (
    id                TEXT PRIMARY KEY,
    factura_id        TEXT NOT NULL REFERENCES facturas (id),
    linea             INTEGER NOT NULL,
    descripcion       TEXT,
    cantidad          NUMERIC NOT NULL,
    precio_unitario   NUMERIC NOT NULL,
    importe           NUMERIC NOT NULL,
    producto_id       TEXT,
    almacen_id        TEXT,
    cantidad_devuelta NUMERIC NOT NULL DEFAULT 0
);

CREATE TABLE devoluciones_factura (
    id             TEXT PRIMARY KEY,
    factura_id     TEXT NOT NULL REFERENCES facturas (id),
    comprobante_id TEXT,
    fecha          TEXT NOT NULL,
    motivo         TEXT
);

CREATE TABLE proveedores (
    id                    TEXT PRIMARY KEY,
    entidad_id            TEXT NOT NULL REFERENCES entidades (id),
    nombre                TEXT NOT NULL,
    nit                   TEXT,
    subcuenta_obligatoria INTEGER DEFAULT 0,
    provincia_codigo      TEXT,
    municipio_codigo      TEXT,
    direccion             TEXT,
    condiciones_pago      TEXT,
    moneda_habitual       TEXT,
    contacto_nombre       TEXT,
    contacto_telefono     TEXT,
    contacto_correo       TEXT,
    activo                INTEGER DEFAULT 1
);

CREATE TABLE ordenes_compra (
    id           TEXT PRIMARY KEY,
    entidad_id   TEXT NOT NULL REFERENCES entidades (id),
    proveedor_id TEXT NOT NULL,
    fecha        TEXT NOT NULL,
    estado       TEXT NOT NULL DEFAULT 'abierta'
);

CREATE TABLE lineas_orden_compra (
    id                      TEXT PRIMARY KEY,
    orden_compra_id         TEXT NOT NULL REFERENCES ordenes_compra (id),
    linea                   INTEGER NOT NULL,
    producto_id             TEXT NOT NULL,
    cantidad_pedida         NUMERIC NOT NULL,
    cantidad_recibida       NUMERIC NOT NULL DEFAULT 0,
    costo_unitario_estimado NUMERIC
);

CREATE TABLE informes_recepcion (
    id              TEXT PRIMARY KEY,
    entidad_id      TEXT NOT NULL REFERENCES entidades (id),
    proveedor_id    TEXT NOT NULL,
    orden_compra_id TEXT,
    fecha           TEXT NOT NULL
);

CREATE TABLE lineas_informe_recepcion (
    id                   TEXT PRIMARY KEY,
    informe_recepcion_id TEXT NOT NULL REFERENCES informes_recepcion (id),
    linea                INTEGER NOT NULL,
    producto_id          TEXT NOT NULL,
    almacen_id           TEXT,
    cantidad_recibida    NUMERIC NOT NULL,
    costo_unitario       NUMERIC NOT NULL
);

CREATE TABLE facturas_compra (
    id                         TEXT PRIMARY KEY,
    entidad_id                 TEXT NOT NULL REFERENCES entidades (id),
    proveedor_id               TEXT NOT NULL,
    numero_proveedor           TEXT,
    fecha                      TEXT NOT NULL,
    estado                     TEXT NOT NULL DEFAULT 'borrador',
    orden_compra_id            TEXT,
    informe_recepcion_id       TEXT,
    recargo_total              NUMERIC NOT NULL DEFAULT 0,
    descuento_total            NUMERIC NOT NULL DEFAULT 0,
    generar_cxp                INTEGER NOT NULL DEFAULT 1,
    cuenta_pago_inmediato_id   TEXT,
    comprobante_id             TEXT,
    devolucion_comprobante_id  TEXT
);

CREATE TABLE lineas_factura_compra (
    id                TEXT PRIMARY KEY,
    factura_compra_id TEXT NOT NULL REFERENCES facturas_compra (id),
    linea             INTEGER NOT NULL,
    producto_id       TEXT,
    almacen_id        TEXT,
    cantidad          NUMERIC NOT NULL,
    costo_unitario    NUMERIC NOT NULL,
    importe           NUMERIC NOT NULL
);

CREATE TABLE lineas_factura_compra_activo_fijo (
    id                    TEXT PRIMARY KEY,
    factura_compra_id     TEXT NOT NULL REFERENCES facturas_compra (id),
    linea                 INTEGER NOT NULL,
    descripcion           TEXT,
    cuenta_activo_fijo_id TEXT NOT NULL,
    cantidad              NUMERIC NOT NULL,
    costo_unitario        NUMERIC NOT NULL,
    importe               NUMERIC NOT NULL
);

CREATE TABLE discrepancias_recepcion (
    id                 TEXT PRIMARY KEY,
    factura_compra_id  TEXT NOT NULL REFERENCES facturas_compra (id),
    producto_id        TEXT,
    cantidad_facturada NUMERIC,
    cantidad_recibida  NUMERIC,
    costo_facturado    NUMERIC,
    costo_recibido     NUMERIC,
    detectado_en       TEXT
);

CREATE TABLE anticipos_proveedor (
    id             TEXT PRIMARY KEY,
    entidad_id     TEXT NOT NULL REFERENCES entidades (id),
    proveedor_id   TEXT NOT NULL,
    fecha          TEXT NOT NULL,
    monto          NUMERIC NOT NULL,
    monto_aplicado NUMERIC NOT NULL DEFAULT 0,
    estado         TEXT NOT NULL DEFAULT 'pendiente',
    comprobante_id TEXT
);

CREATE TABLE almacenes (
    id          TEXT PRIMARY KEY,
    entidad_id  TEXT NOT NULL REFERENCES entidades (id),
    nombre      TEXT NOT NULL,
    responsable TEXT
);

CREATE TABLE productos (
    id                   TEXT PRIMARY KEY,
    entidad_id           TEXT NOT NULL REFERENCES entidades (id),
    codigo               TEXT NOT NULL,
    descripcion          TEXT NOT NULL,
    unidad_medida        TEXT,
    cuenta_inventario_id TEXT,
    codigo_barras        TEXT,
    tiene_movimientos    INTEGER NOT NULL DEFAULT 0,
    activo               INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE existencias (
    producto_id    TEXT NOT NULL REFERENCES productos (id),
    almacen_id     TEXT NOT NULL REFERENCES almacenes (id),
    cantidad       NUMERIC NOT NULL DEFAULT 0,
    costo_promedio NUMERIC NOT NULL DEFAULT 0,
    PRIMARY KEY (producto_id, almacen_id)
);

CREATE TABLE movimientos_inventario (
    id             TEXT PRIMARY KEY,
    entidad_id     TEXT NOT NULL REFERENCES entidades (id),
    producto_id    TEXT NOT NULL,
    almacen_id     TEXT NOT NULL,
    tipo           TEXT NOT NULL,
    fecha          TEXT NOT NULL,
    cantidad       NUMERIC NOT NULL,
    costo_unitario NUMERIC,
    comprobante_id TEXT
);

CREATE TABLE conteos_fisicos (
    id               TEXT PRIMARY KEY,
    entidad_id       TEXT NOT NULL REFERENCES entidades (id),
    producto_id      TEXT NOT NULL,
    almacen_id       TEXT NOT NULL,
    fecha            TEXT NOT NULL,
    cantidad_sistema NUMERIC NOT NULL,
    cantidad_contada NUMERIC NOT NULL,
    diferencia       NUMERIC NOT NULL,
    comprobante_id   TEXT,
    contado_por      TEXT
);

CREATE TABLE utiles_herramientas (
    id                 TEXT PRIMARY KEY,
    entidad_id         TEXT NOT NULL REFERENCES entidades (id),
    codigo             TEXT NOT NULL,
    descripcion        TEXT,
    custodio           TEXT,
    cuenta_desgaste_id TEXT,
    valor_adquisicion  NUMERIC NOT NULL,
    valor_desgastado   NUMERIC NOT NULL DEFAULT 0,
    fecha_alta         TEXT,
    estado             TEXT NOT NULL DEFAULT 'en_uso'
);

CREATE TABLE movimientos_desgaste_util (
    id             TEXT PRIMARY KEY,
    util_id        TEXT NOT NULL REFERENCES utiles_herramientas (id),
    fecha          TEXT NOT NULL,
    monto          NUMERIC NOT NULL,
    comprobante_id TEXT
);

-- Importaciones -----------------------------------------------------------------------------

CREATE TABLE contratos_importacion (
    id                 TEXT PRIMARY KEY,
    entidad_id         TEXT NOT NULL REFERENCES entidades (id),
    proveedor          TEXT,
    moneda             TEXT,
    incoterm           TEXT,
    condiciones_pago   TEXT,
    plazo_entrega_dias INTEGER,
    estado             TEXT NOT NULL DEFAULT 'vigente',
    creado_en          TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%f', 'now'))
);

CREATE TABLE anticipos_importacion (
    id             TEXT PRIMARY KEY,
    contrato_id    TEXT,
    entidad_id     TEXT NOT NULL REFERENCES entidades (id),
    moneda         TEXT,
    monto          NUMERIC NOT NULL,
    monto_aplicado NUMERIC NOT NULL DEFAULT 0,
    fecha          TEXT NOT NULL,
    comprobante_id TEXT
);

CREATE TABLE embarques_importacion (
    id             TEXT PRIMARY KEY,
    contrato_id    TEXT,
    comprobante_id TEXT,
    fecha          TEXT NOT NULL,
    monto_total    NUMERIC NOT NULL
);

CREATE TABLE items_importados_detalle (
    id                        TEXT PRIMARY KEY,
    comprobante_id            TEXT,
    entidad_id                TEXT NOT NULL REFERENCES entidades (id),
    producto_id               TEXT NOT NULL,
    fecha                     TEXT NOT NULL,
    cantidad                  NUMERIC NOT NULL,
    costo_mercancia_pactado   NUMERIC,
    costo_gastos_prorrateados NUMERIC,
    costo_unitario_final      NUMERIC
);

-- Nómina ------------------------------------------------------------------------------------

CREATE TABLE trabajadores (
    id            TEXT PRIMARY KEY,
    entidad_id    TEXT NOT NULL REFERENCES entidades (id),
    nombre        TEXT NOT NULL,
    cargo         TEXT,
    salario_base  NUMERIC NOT NULL,
    fecha_alta    TEXT,
    tipo_contrato TEXT,
    activo        INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE conceptos_pago (
    id            TEXT PRIMARY KEY,
    entidad_id    TEXT NOT NULL REFERENCES entidades (id),
    codigo        TEXT NOT NULL,
    nombre        TEXT NOT NULL,
    tipo          TEXT,
    cuenta_codigo TEXT,
    activo        INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE retenciones_codificador (
    id         TEXT PRIMARY KEY,
    entidad_id TEXT NOT NULL REFERENCES entidades (id),
    codigo     TEXT NOT NULL,
    nombre     TEXT NOT NULL,
    activo     INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE tasas_nomina_por_anio (
    id                       TEXT PRIMARY KEY,
    anio_fiscal              INTEGER NOT NULL UNIQUE,
    tasa_seguridad_social    NUMERIC NOT NULL,
    tasa_fuerza_trabajo      NUMERIC NOT NULL,
    tasa_ingresos_personales NUMERIC NOT NULL
);

CREATE TABLE nominas (
    id                    TEXT PRIMARY KEY,
    entidad_id            TEXT NOT NULL REFERENCES entidades (id),
    periodo_id            TEXT NOT NULL,
    estado                TEXT NOT NULL DEFAULT 'prenomina',
    comprobante_id        TEXT,
    egreso_comprobante_id TEXT
);

CREATE TABLE lineas_nomina (
    id                            TEXT PRIMARY KEY,
    nomina_id                     TEXT NOT NULL REFERENCES nominas (id),
    trabajador_id                 TEXT NOT NULL,
    salario_devengado             NUMERIC NOT NULL,
    retenciones                   NUMERIC NOT NULL DEFAULT 0,
    contribucion_seguridad_social NUMERIC NOT NULL DEFAULT 0,
    impuesto_fuerza_trabajo       NUMERIC NOT NULL DEFAULT 0,
    impuesto_ingresos_personales  NUMERIC NOT NULL DEFAULT 0,
    neto_a_pagar                  NUMERIC NOT NULL
);

-- Punto de venta ----------------------------------------------------------------------------

CREATE TABLE medios_pago_pos (
    id          TEXT PRIMARY KEY,
    entidad_id  TEXT NOT NULL REFERENCES entidades (id),
    descripcion TEXT NOT NULL,
    tipo        TEXT NOT NULL,
    moneda      TEXT,
    activo      INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE codigos_cobro_pos (
    id          TEXT PRIMARY KEY,
    entidad_id  TEXT NOT NULL REFERENCES entidades (id),
    codigo      TEXT NOT NULL,
    descripcion TEXT,
    activo      INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE turnos_pos (
    id                      TEXT PRIMARY KEY,
    entidad_id              TEXT NOT NULL REFERENCES entidades (id),
    caja_id                 TEXT NOT NULL,
    fecha_apertura          TEXT NOT NULL,
    fondo_inicial           NUMERIC NOT NULL DEFAULT 0,
    abierto_por             TEXT,
    estado                  TEXT NOT NULL DEFAULT 'abierto',
    fecha_cierre            TEXT,
    saldo_esperado_efectivo NUMERIC,
    saldo_contado_efectivo  NUMERIC,
    diferencia              NUMERIC,
    cerrado_por             TEXT
);

CREATE TABLE ventas_pos (
    id              TEXT PRIMARY KEY,
    turno_id        TEXT NOT NULL REFERENCES turnos_pos (id),
    comprobante_id  TEXT,
    fecha           TEXT NOT NULL,
    total_venta     NUMERIC NOT NULL,
    total_efectivo  NUMERIC NOT NULL DEFAULT 0,
    total_banco     NUMERIC NOT NULL DEFAULT 0,
    total_pendiente NUMERIC NOT NULL DEFAULT 0
);

-- Activos fijos -----------------------------------------------------------------------------

CREATE TABLE activos_fijos (
    id                        TEXT PRIMARY KEY,
    entidad_id                TEXT NOT NULL REFERENCES entidades (id),
    codigo_interno            TEXT,
    descripcion               TEXT,
    cuenta_activo_id          TEXT NOT NULL,
    cuenta_depreciacion_id    TEXT NOT NULL,
    fecha_alta                TEXT NOT NULL,
    valor_adquisicion         NUMERIC NOT NULL,
    depreciacion_acumulada    NUMERIC NOT NULL DEFAULT 0,
    vida_util_meses           INTEGER NOT NULL DEFAULT 0,
    no_deprecia               INTEGER NOT NULL DEFAULT 0,
    numero_serie              TEXT,
    ubicacion                 TEXT,
    responsable               TEXT,
    centro_costo_id           TEXT,
    origen_alta               TEXT,
    gastos_transporte_montaje NUMERIC NOT NULL DEFAULT 0,
    metodo_depreciacion       TEXT NOT NULL DEFAULT 'linea_recta',
    animal_productivo         INTEGER NOT NULL DEFAULT 0,
    activo                    INTEGER NOT NULL DEFAULT 1,
    fecha_baja                TEXT,
    tipo_baja                 TEXT,
    comprobante_baja_id       TEXT
);

CREATE TABLE inversiones_en_proceso (
    id                    TEXT PRIMARY KEY,
    entidad_id            TEXT NOT NULL REFERENCES entidades (id),
    descripcion           TEXT NOT NULL,
    cuenta_id             TEXT NOT NULL,
    subcuenta_id          TEXT,
    fecha_inicio          TEXT NOT NULL,
    estado                TEXT NOT NULL DEFAULT 'en_proceso',
    costo_acumulado       NUMERIC NOT NULL DEFAULT 0,
    activo_fijo_id        TEXT,
    ejercicio_apertura_id TEXT
);

CREATE TABLE gastos_inversion (
    id             TEXT PRIMARY KEY,
    inversion_id   TEXT NOT NULL REFERENCES inversiones_en_proceso (id),
    fecha          TEXT NOT NULL,
    tipo           TEXT,
    importe        NUMERIC NOT NULL,
    comprobante_id TEXT
);

-- Costos ------------------------------------------------------------------------------------

CREATE TABLE centros_costo (
    id         TEXT PRIMARY KEY,
    entidad_id TEXT NOT NULL REFERENCES entidades (id),
    codigo     TEXT NOT NULL,
    nombre     TEXT NOT NULL,
    parent_id  TEXT,
    activo     INTEGER DEFAULT 1
);

CREATE TABLE elementos_gasto (
    id                TEXT PRIMARY KEY,
    entidad_id        TEXT NOT NULL REFERENCES entidades (id),
    codigo            TEXT NOT NULL,
    nombre            TEXT NOT NULL,
    elemento_padre_id TEXT
);

CREATE TABLE ordenes_produccion (
    id                 TEXT PRIMARY KEY,
    entidad_id         TEXT NOT NULL REFERENCES entidades (id),
    producto_id        TEXT NOT NULL,
    almacen_id         TEXT,
    fecha_apertura     TEXT NOT NULL,
    tipo_apertura      TEXT NOT NULL DEFAULT 'orden',
    estado             TEXT NOT NULL DEFAULT 'abierta',
    fecha_cierre       TEXT,
    costo_total        NUMERIC,
    cantidad_producida NUMERIC
);

CREATE TABLE imputaciones_orden (
    id                TEXT PRIMARY KEY,
    orden_id          TEXT NOT NULL REFERENCES ordenes_produccion (id),
    cuenta_id         TEXT,
    centro_costo_id   TEXT,
    elemento_gasto_id TEXT,
    fecha             TEXT NOT NULL,
    concepto          TEXT,
    monto             NUMERIC NOT NULL,
    comprobante_id    TEXT
);

CREATE TABLE fichas_costo (
    id          TEXT PRIMARY KEY,
    entidad_id  TEXT NOT NULL REFERENCES entidades (id),
    producto_id TEXT NOT NULL,
    nombre      TEXT NOT NULL
);

CREATE TABLE fichas_costo_componentes (
    id                      TEXT PRIMARY KEY,
    ficha_id                TEXT NOT NULL REFERENCES fichas_costo (id),
    elemento_gasto_id       TEXT,
    descripcion             TEXT,
    cantidad_estandar       NUMERIC NOT NULL,
    costo_unitario_estandar NUMERIC NOT NULL
);

CREATE TABLE gastos_indirectos_prorrateados (
    id              TEXT PRIMARY KEY,
    entidad_id      TEXT NOT NULL REFERENCES entidades (id),
    cuenta_origen_id TEXT,
    monto_total     NUMERIC NOT NULL,
    fecha           TEXT NOT NULL,
    concepto        TEXT,
    base_prorrateo  TEXT,
    comprobante_id  TEXT
);

CREATE TABLE gastos_indirectos_prorrateo_orden (
    id                 TEXT PRIMARY KEY,
    gasto_indirecto_id TEXT NOT NULL REFERENCES gastos_indirectos_prorrateados (id),
    orden_id           TEXT NOT NULL,
    base_de_la_orden   NUMERIC,
    monto_asignado     NUMERIC NOT NULL
);
