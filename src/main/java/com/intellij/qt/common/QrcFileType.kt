/*
 * Defines the qrc file type as XML-like, so its files use the XML language, with text from
 * QtBundle and a fixed icon.
 */
package com.intellij.qt.common

import com.intellij.ide.highlighter.XmlLikeFileType
import com.intellij.lang.xml.XMLLanguage
import javax.swing.Icon

class QrcFileType : XmlLikeFileType(XMLLanguage.INSTANCE) {

    /**
     * This name is fixed and not localized, unlike the description and display name.
     */
    override fun getName(): String {
        return "qrc"
    }

    override fun getDescription(): String {
        return QtBundle.message("filetype.qrc.description")
    }

    override fun getDisplayName(): String {
        return QtBundle.message("filetype.qrc.display.name")
    }

    override fun getDefaultExtension(): String {
        return "qrc"
    }

    override fun getIcon(): Icon {
        return QTCommonIcons.Qrc
    }
}
