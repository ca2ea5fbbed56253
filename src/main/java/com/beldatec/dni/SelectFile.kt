package com.beldatec.dni

/**
 * Comando SELECT.
 *
 *
 * Esta APDU se utiliza para seleccionar archivos o directorios vinculados a una
 * de las aplicaciones instaladas en el DNIe.
 *
 */
class SelectFile : ApduBuilder {
    enum class SELECT {
        BY_ID, BY_NAME
    }

    private val data: ByteArray?

    /**
     * Crea el comando. En función del tipo de SELECT solicitado, construye el
     * byte P1.
     *
     * @param type Determina el tipo de SELECT requerido, por ID o por nombre.
     * @param le   Define la longitud de respuesta esperada.
     * @param data Datos con el ID o nombre del fichero que se quiere
     * seleccionar.
     */
    constructor(type: SELECT, le: Int, data: ByteArray) : super(0xA4, 0x00, le, "SelectFile") {
        this.data = data
        // P1 is 0x00 to select by identifier and 0x04 to select by name.
        if (type == SELECT.BY_ID) {
            this.setP1(0x00)
        } else if (type == SELECT.BY_NAME) {
            this.setP1(0x04)
        }
    }

    override fun getData(): ByteArray? {
        return data
    }

    override fun checkErrors() {
        // No hay errores conocidos específicos
    }
}
