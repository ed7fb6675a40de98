package it.dortalin.nasosantemp

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.File
import java.io.FileNotFoundException

/* STAND-IN dell'archivio documenti del sistema dietro il selettore di cartella
   (ACTION_OPEN_DOCUMENT_TREE), che sotto Robolectric manca. L'albero
   content://<autorità>/tree/<id> è la cartella <id> dentro cartellafnz(contesto), una cartella
   della prova: createDocument vi crea il file chiesto, sotto un nome libero «nome (n).ext» se
   quello è già preso, come fa il telefono; openFile dà ciò che vi si scrive.
   Una cartella che non esiste più è un albero rotto. Si registra con Robolectric.setupContentProvider. */
class ArchivioDocumentiFinto : ContentProvider() {

    companion object {
        const val autorita = "it.dortalin.nasosantemp.prova.documenti"
        fun cartellafnz(contesto: Context) = File(contesto.cacheDir, "archivio_documenti")
    }

    private fun filefnz(documento: Uri) = File(cartellafnz(context!!), DocumentsContract.getDocumentId(documento))

    override fun call(metodo: String, argomento: String?, extra: Bundle?): Bundle? {
        if (metodo != DocumentsContract.METHOD_CREATE_DOCUMENT || extra == null) return super.call(metodo, argomento, extra)
        val genitore = extra.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val cartella = filefnz(genitore)
        if (!cartella.isDirectory) throw FileNotFoundException("cartella assente: $cartella")
        val nome = extra.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
        val base = nome.substringBeforeLast('.')
        var file = File(cartella, nome)
        var n = 0
        while (!file.createNewFile()) file = File(cartella, "$base (${++n})${nome.removePrefix(base)}")
        val documento = DocumentsContract.buildDocumentUriUsingTree(genitore, DocumentsContract.getDocumentId(genitore) + "/" + file.name)
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, documento) }
    }

    override fun openFile(uri: Uri, modo: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(filefnz(uri), ParcelFileDescriptor.parseMode(modo))

    /**
     * query and getType give null here, where the system documents provider answers with a cursor
     * and a type.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, colonne: Array<out String>?, selezione: String?, argomenti: Array<out String>?, ordine: String?): Cursor? = null
    override fun insert(uri: Uri, valori: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selezione: String?, argomenti: Array<out String>?) = 0
    override fun update(uri: Uri, valori: ContentValues?, selezione: String?, argomenti: Array<out String>?) = 0
}
