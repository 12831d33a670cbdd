/* The GUI's rich-text editor configuration (the customConfig of gui/orchid/widget OFCKEditor): the editor's own
   defaults, without its online version check. */
CKEDITOR.editorConfig = function(config) {
    config.versionCheck = false;
};
