-- Una sola cuenta bancaria fiscal por entidad: la base rechaza la segunda y CuentaBancariaService
-- lo reconoce porque el mensaje nombra la columna es_fiscal.
CREATE UNIQUE INDEX cuentas_bancarias_una_fiscal ON cuentas_bancarias (entidad_id, es_fiscal) WHERE es_fiscal;
