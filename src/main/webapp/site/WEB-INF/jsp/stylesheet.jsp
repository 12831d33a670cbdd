<%@ page contentType="text/css; charset=UTF-8" %>${m.local.content.text.value}
