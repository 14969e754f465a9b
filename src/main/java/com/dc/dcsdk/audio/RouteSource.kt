package com.dc.dcsdk.audio

/** Where a route request came from; BtScoController.PortConfig carries it. */
interface RouteSource
