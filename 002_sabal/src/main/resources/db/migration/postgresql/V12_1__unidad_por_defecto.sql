-- Almacén preselecciona la unidad "U" al dar de alta un producto; la unidad sembrada es "u".
UPDATE unidades_medida SET codigo = 'U' WHERE codigo = 'u';
