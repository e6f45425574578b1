package com.ralvero.app.ui.admin
