-- La subcuenta obligatoria del proveedor es un código ("0020"): con la afinidad INTEGER de V1 se leía 20.
-- Los códigos ya guardados como número vuelven a sus cuatro cifras, las de la lista de Compras.
ALTER TABLE proveedores ADD COLUMN subcuenta_obligatoria_texto TEXT;
UPDATE proveedores SET subcuenta_obligatoria_texto = CASE WHEN typeof(subcuenta_obligatoria) = 'integer'
    THEN printf('%04d', subcuenta_obligatoria) ELSE subcuenta_obligatoria END;
ALTER TABLE proveedores DROP COLUMN subcuenta_obligatoria;
ALTER TABLE proveedores RENAME COLUMN subcuenta_obligatoria_texto TO subcuenta_obligatoria;
