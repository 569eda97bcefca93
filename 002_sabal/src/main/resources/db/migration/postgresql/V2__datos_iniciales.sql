-- Filas que el código lee y nunca escribe.

-- Estado de licencia de esta instalación: sin licencia, sin problema registrado todavía. La fecha
-- máxima vista arranca en hoy (en la zona de la sesión, que el controlador JDBC toma de la JVM, la
-- misma que usa LocalDate.now()).
INSERT INTO estado_licencia (id, fecha_maxima_vista) VALUES (1, CURRENT_DATE::text);

-- Respaldo automático diario, 30 días de retención, siempre al menos 7 respaldos.
INSERT INTO configuracion_respaldo (id, habilitado, retencion_dias, respaldos_minimos) VALUES (1, TRUE, 30, 7);

INSERT INTO unidades_medida (codigo, nombre) VALUES
    ('u', 'Unidad'),
    ('kg', 'Kilogramo'),
    ('g', 'Gramo'),
    ('t', 'Tonelada'),
    ('l', 'Litro'),
    ('ml', 'Mililitro'),
    ('m', 'Metro'),
    ('m2', 'Metro cuadrado'),
    ('m3', 'Metro cúbico'),
    ('caja', 'Caja'),
    ('paq', 'Paquete'),
    ('par', 'Par'),
    ('doc', 'Docena'),
    ('h', 'Hora'),
    ('serv', 'Servicio');
