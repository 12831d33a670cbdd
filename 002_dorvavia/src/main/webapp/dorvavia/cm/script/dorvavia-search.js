/* The search widgets' script, which cm/app/search OCategorizedSearch and orchid OAutoComplete load: their client
   classes (JSCategorizedResourceSearchWidget) are defined with the other widgets in dorvavia-core.js. */
