-- La subcuenta obligatoria del proveedor es un código ("0020"); aquí ya era TEXT desde V1 (en SQLite, no).
ALTER TABLE proveedores ALTER COLUMN subcuenta_obligatoria TYPE TEXT;
